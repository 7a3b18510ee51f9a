/*
 * Serves API documentation in two routes: an HTML page that loads the Redoc standalone bundle and
 * points it at a spec file, and a route that returns that spec as YAML from the classpath.
 * generateOpenApiFile produces such a spec by interpreting endpoint definitions into an OpenAPI
 * document and writing it to a path.
 */
package io.alrelin.admin.api.server

import sttp.apispec.Tag
import sttp.apispec.openapi.Info
import sttp.apispec.openapi.circe.yaml.*
import sttp.capabilities.zio.ZioStreams
import sttp.model.{HeaderNames, StatusCode}
import sttp.tapir.docs.apispec.DocsExtension
import sttp.tapir.docs.openapi.OpenAPIDocsInterpreter
import sttp.tapir.ztapir.*
import zio.ZIO

import java.nio.charset.StandardCharsets.UTF_8
import java.nio.file.{Files, Path}
import scala.util.Using

object RedocUIRoutes {

  /**
   * For prefix "public" and file "public.yaml", the page is at /docs/public and the spec at
   * /docs/public/public.yaml, read from resource "/public.yaml". A missing resource yields None
   * and then a 404; read errors become defects, and Using closes the stream after reading.
   */
  def apply[R](prefix: String, fileName: String): List[ZServerEndpoint[R, ZioStreams]] = List(
    endpoint.get
      .in("docs" / prefix)
      .out(htmlBodyUtf8)
      .zServerLogic[R](_ =>
        ZIO.succeed(
          s"""<!DOCTYPE html><redoc spec-url="/docs/$prefix/$fileName"></redoc>
             |<script src="https://cdn.redoc.ly/redoc/latest/bundles/redoc.standalone.js"></script>""".stripMargin
        )
      ),
    endpoint.get
      .in("docs" / prefix / fileName)
      .out(header(HeaderNames.ContentType, "application/yaml"))
      .out(stringBody)
      .errorOut(statusCode(StatusCode.NotFound))
      .zServerLogic[R](_ =>
        ZIO
          .attemptBlocking(Option(getClass.getResourceAsStream(s"/$fileName")).map(Using.resource(_)(in => new String(in.readAllBytes(), UTF_8))))
          .orDie
          .someOrFail(())
      )
  )

  def generateOpenApiFile[R, C](
      path: Path,
      endpoints: List[ZServerEndpoint[R, C]],
      info: Info,
      extraTags: List[Tag],
      docsExtensions: List[DocsExtension[?]]
  ): Unit =
    // The generated tags are replaced wholesale by extraTags, so only the supplied tags and their
    // extensions appear in the written file.
    Files.writeString(path, OpenAPIDocsInterpreter().toOpenAPI(endpoints.map(_.endpoint), info, docsExtensions).copy(tags = extraTags).toYaml)
}
