/*
 * Reports each API call's outcome to the segment service. It resolves the caller's email, maps the
 * call's result to an HTTP status code, and sends one event only when both an email and an HTTP
 * method are known. A layer builds it from the segment and user services.
 */
package io.alrelin.analytics

import io.alrelin.admin.api.common.{ErrorInfo, SegmentInterceptorService}
import io.alrelin.admin.api.common.ErrorInfo.{BadRequest, Conflict, Forbidden, NotFound, ServerError, TooManyRequest, Unauthorized}
import io.alrelin.admin.service.UserService
import io.alrelin.core.domain.auth.ApiCaller
import io.alrelin.core.domain.auth.ApiCaller.{Token, User}
import io.alrelin.core.domain.values.Email
import sttp.model.{Method, StatusCode}
import zio.*

class SegmentInterceptorServiceLive(segmentService: SegmentService, userService: UserService) extends SegmentInterceptorService:

  private def extractUserEmail(caller: ApiCaller): UIO[Option[Email]] = caller match
    case User(userEmail, _, _) => ZIO.some(userEmail)
    // A token's creator id, if present, is looked up as a user; a failed lookup becomes None
    // through option, so the event is skipped instead of failing.
    case token: Token          => ZIO.foreach(token.createdBy)(id => userService.findUserById(id)).option.map(_.flatten.map(_.email))

  override def sendSegmentEvent[O](
      caller: ApiCaller,
      apiClient: ApiClient,
      output: Either[ErrorInfo, O],
      method: Option[Method],
      endpoint: String
  ): UIO[Unit] = for {
    optUserEmail <- extractUserEmail(caller)
    // Each error variant maps to its HTTP status, for example Conflict to 409; any success gives
    // 200.
    statusCode = output.fold(
      {
        case NotFound(_, _, _)     => StatusCode.NotFound
        case Unauthorized(_, _, _) => StatusCode.Unauthorized
        case Forbidden(_, _, _)    => StatusCode.Forbidden
        case BadRequest(_, _, _)   => StatusCode.BadRequest
        case ServerError(_, _, _)  => StatusCode.InternalServerError
        case Conflict(_, _, _)     => StatusCode.Conflict
        case TooManyRequest(_, _, _)     => StatusCode.TooManyRequests
      },
      _ => StatusCode.Ok
    )
    // Zipping two Options gives Some only when both are present, so a missing email or method
    // sends nothing.
    _ <- ZIO.foreach(optUserEmail.zip(method)) { (userEmail, method) => segmentService.onApiInteracted(method.method, endpoint, statusCode.code, apiClient, userEmail) }
  } yield ()

object SegmentInterceptorServiceLive:
  def layer: URLayer[SegmentService & UserService, SegmentInterceptorService] =
    ZLayer.fromZIO {
      for {
        segmentService <- ZIO.service[SegmentService]
        userService <- ZIO.service[UserService]
      } yield SegmentInterceptorServiceLive(segmentService, userService)
    }
