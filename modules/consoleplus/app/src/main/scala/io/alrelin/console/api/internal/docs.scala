/*
 * Writes the internal endpoints, except those tagged hidden, to an OpenAPI file and serves that
 * file through Redoc routes under "internal".
 */
package io.alrelin.console.api.internal

import io.alrelin.admin.api.common.EndPoint
import io.alrelin.admin.api.server.RedocUIRoutes
import io.alrelin.console.BuildInfo
import io.alrelin.console.api.{ConsoleRoutesEnv, generateOpenApiDoc}

object docs {

  private lazy val info = sttp.apispec.openapi.Info(title = "Alrelin internal API", version = BuildInfo.version, description = None, contact = None)

  def generate(): Unit = {
    // The same file name is passed to RedocUIRoutes below, so change both together.
    generateOpenApiDoc(
      "internal-api-doc.yaml",
      endpoints.filterNot(_.endpoint.info.tags.contains(EndPoint.hiddenTag)),
      info,
      List.empty,
      List.empty
    )
  }

  def docEndpoints =
    RedocUIRoutes[ConsoleRoutesEnv]("internal", "internal-api-doc.yaml")

}
