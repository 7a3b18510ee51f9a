/*
 * Builds the shared tapir endpoint bases for the API. One error mapping ties each ErrorInfo case
 * to an HTTP status. On top of it sit two bearer-secured variants. The internal base resolves the
 * token to a user email through AuthenticationChecker. The public base resolves the token to an
 * ApiCaller and bundles caller, client, method and path into a PublicCall. tracked then uses that
 * PublicCall to report each outcome to SegmentInterceptorService.
 */
package io.alrelin.admin.api.common

import eu.timepit.refined.types.string.NonEmptyString
import io.alrelin.admin.api.common.ErrorInfo.*
import io.alrelin.admin.api.common.adapters.AuthenticationChecker
import io.alrelin.admin.api.common.dtos.AuthToken
import io.alrelin.analytics.ApiClient
import io.alrelin.core.domain.auth.ApiCaller
import sttp.model.{Method, StatusCode}
import sttp.tapir.json.circe.*
import sttp.tapir.ztapir.*
import zio.*

object EndPoint {
  val hiddenTag = "hidden"

  private val base = endpoint.errorOut(
    oneOf[ErrorInfo](
      oneOfVariant(StatusCode.NotFound, jsonBody[NotFound]),
      oneOfVariant(StatusCode.Unauthorized, jsonBody[Unauthorized]),
      oneOfVariant(StatusCode.Forbidden, jsonBody[Forbidden]),
      oneOfVariant(StatusCode.BadRequest, jsonBody[BadRequest]),
      oneOfVariant(StatusCode.InternalServerError, jsonBody[ServerError]),
      oneOfVariant(StatusCode.Conflict, jsonBody[Conflict]),
      oneOfVariant(StatusCode.TooManyRequests, jsonBody[TooManyRequest])
    )
  )

  /**
   * Reads the raw Authorization header and strips a leading case-insensitive "bearer" plus any
   * spaces, so "Bearer abc" and "bearer   abc" both give "abc". Encoding puts the "Bearer " prefix
   * back.
   */
  private val bearer = auth.bearer[String]().copy(input = header[String]("Authorization").map(_.replaceFirst("(?i)^bearer *", ""))("Bearer " + _))

  /**
   * A token that is empty after stripping fails as Unauthorized before any checker is called.
   */
  private def nonEmpty(token: String) = ZIO.fromEither(NonEmptyString.from(token)).orElseFail(Unauthorized("Invalid token."))

  val internal = base
    .securityIn(bearer)
    .zServerSecurityLogic(token => nonEmpty(token).flatMap(t => ZIO.serviceWithZIO[AuthenticationChecker](_.checkUser(AuthToken(t)))))

  final case class PublicCall(caller: ApiCaller, client: ApiClient, method: Method, path: String)

  val public = base
    .securityIn(bearer)
    .securityIn(header[Option[String]]("User-Agent"))
    .securityIn(extractFromRequest(request => (request.method, request.uri.path.mkString("/", "/", ""))))
    .zServerSecurityLogic { (token, userAgent, method, path) =>
      nonEmpty(token)
        .flatMap(t => ZIO.serviceWithZIO[AuthenticationChecker](_.checkApiCaller(t)))
        .map(PublicCall(_, ApiClient.fromUserAgent(userAgent), method, path))
    }

  /**
   * Turns the handler's result into an Either, reports that success or ErrorInfo, then absolve
   * restores it unchanged. The reporting effect has no error channel, so the caller sees exactly
   * what logic produced.
   */
  def tracked[R, I, O](logic: I => ZIO[R, ErrorInfo, O]): PublicCall => I => ZIO[R & SegmentInterceptorService, ErrorInfo, O] =
    call =>
      input =>
        logic(input).either
          .tap(output => ZIO.serviceWithZIO[SegmentInterceptorService](_.sendSegmentEvent(call.caller, call.client, output, Some(call.method), call.path)))
          .absolve
}
