/*
 * Gathers the console's public endpoints into one list for a ZIO server, combining admin endpoints
 * built from the feature flags with devtools and monitoring endpoints.
 */
package io.alrelin.console.api

import io.alrelin.admin.api.server.AdminServer
import io.alrelin.config.FeatureFlags
import io.alrelin.devtools.api.Server
import io.alrelin.monitoring.MonitoringServer
import sttp.capabilities.zio.ZioStreams
import sttp.tapir.ztapir.ZServerEndpoint

package object public {
  def endpoints(featureFlags: FeatureFlags): List[ZServerEndpoint[ConsoleRoutesEnv, ZioStreams]] =
    // List order is admin, then devtools, then monitoring.
    AdminServer.publicEndpoints(featureFlags) ++
      Server.publicRestApiEndpoint ++
      MonitoringServer.publicEndpoints
}
