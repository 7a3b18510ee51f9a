/*
 * Exposes the console version string that tests compare responses against.
 */
package io.alrelin.console

object BuildInfo {
  val version: String = "${project.version}"
}
