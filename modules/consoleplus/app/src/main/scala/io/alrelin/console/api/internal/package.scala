/*
 * Gathers every internal endpoint into one list used both for serving and for doc generation.
 */
package io.alrelin.console.api

import io.alrelin.admin.api.server.AdminServer
import io.alrelin.devtools.api.Server
import io.alrelin.monitoring.MonitoringServer
import sttp.capabilities.WebSockets
import sttp.capabilities.zio.ZioStreams
import sttp.tapir.ztapir.ZServerEndpoint

package object internal {

  /**
   * Each of the four sources must fit ConsoleRoutesEnv and the ZioStreams-with-WebSockets
   * capabilities for the concatenation to type-check.
   */
  val endpoints: List[ZServerEndpoint[ConsoleRoutesEnv, ZioStreams with WebSockets]] =
    AdminServer.internalEndpoints ++ Server.internalRestApiEndpoint ++ CommonEndpoints.internalEndpoints ++ MonitoringServer.endpoints

}
