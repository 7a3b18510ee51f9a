/*
 * Builds the public API spec from the endpoints chosen with the feature flags plus the shared info
 * and tags, and serves it through Redoc routes under the same file name.
 */
package io.alrelin.console.api.public

import io.alrelin.admin.api.server.RedocUIRoutes
import io.alrelin.config.FeatureFlags
import io.alrelin.console.api.{generateOpenApiDoc, ConsoleRoutesEnv}
import io.alrelin.console.api.public.ApiDoc.{apiInfo, generalTags}
import io.alrelin.console.api.public.RedocExtensions.{tagDisplayNameExtensions, tagGroupDocExtension}
import sttp.capabilities.zio.ZioStreams
import sttp.tapir.ztapir.ZServerEndpoint

/* Generates the OpenAPI documentation for the public endpoints and exposes it through Redoc. */
object docs {
  /**
   * The general tags come first, followed by the display-name extension tags; the tag-group
   * extension goes in its own list.
   */
  def generate(featureFlags: FeatureFlags): Unit = generateOpenApiDoc(
    "public-api-doc.yaml",
    endpoints(featureFlags),
    apiInfo,
    generalTags ++ tagDisplayNameExtensions,
    List(tagGroupDocExtension)
  )

  /**
   * Uses the same file name that generate writes, so the two strings must change together.
   */
  def docEndpoints: List[ZServerEndpoint[ConsoleRoutesEnv, ZioStreams]] =
    RedocUIRoutes("public", "public-api-doc.yaml")
}
