/*
 * Readiness flag: NotReady at startup, set to Ready once the server is bound.
 */
package io.alrelin.core.domain

enum ConsoleState {
  case Ready, NotReady
}
