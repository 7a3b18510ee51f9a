/*
 * Defines the combined environment that Console routes run in and a helper that writes OpenAPI
 * files into the app's resources folder. Doc objects such as the internal one call the helper with
 * their endpoint list and metadata.
 */
package io.alrelin.console

import io.alrelin.admin.api.server.AdminServer.RoutesEnv
import io.alrelin.admin.api.server.RedocUIRoutes
import io.alrelin.admin.repository.SessionValueRepository
import io.alrelin.admin.repository.RefreshTokenRepository
import io.alrelin.admin.license.LicenseStatus
import io.alrelin.metadata.db.repository.PrometheusMetricRepository
import io.alrelin.core.domain.ConsoleState
import io.alrelin.devtools.api.Server.AppEnv
import io.alrelin.monitoring.MonitoringServer
import java.nio.file.Paths
import sttp.apispec.openapi.Info
import sttp.tapir.ztapir.ZServerEndpoint
import sttp.apispec.Tag
import sttp.tapir.docs.apispec.DocsExtension
import zio.Ref

package object api {

  /**
   * Intersection of every service the mounted endpoints need; any endpoint added to a route list
   * must require nothing outside it.
   */
  type ConsoleRoutesEnv = AppEnv with RoutesEnv with MonitoringServer.Env with RefreshTokenRepository with SessionValueRepository with LicenseStatus with Ref[
    ConsoleState
  ] with PrometheusMetricRepository

  def generateOpenApiDoc[Env, Capabilities](
      name: String,
      endpoints: List[ZServerEndpoint[Env, Capabilities]],
      info: Info,
      extraTags: List[Tag],
      docsExtensions: List[DocsExtension[_]]
  ): Unit = {
    // Logs each file name before writing, which marks progress when several docs are generated in
    // one run.
    println(s"Generating api doc for $name")
    // Relative path, so it resolves against the working directory. Run from the repository root or
    // the file lands elsewhere.
    RedocUIRoutes.generateOpenApiFile(Paths.get(s"modules/consoleplus/app/src/main/resources/$name"),
      endpoints,
      info,
      extraTags,
      docsExtensions
    )
  }

}
