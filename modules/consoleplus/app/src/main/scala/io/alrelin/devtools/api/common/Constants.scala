/*
 * Holds the fixed commercial application name string.
 */
package io.alrelin.devtools.api.common

object Constants {
  val COMMERCIAL_APP_NAME = "console"
}
