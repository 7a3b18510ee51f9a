/*
 * Wraps an authentication service and an API-token service as an AuthenticationChecker that
 * reports every rejected token as the same Unauthorized error. checkUser accepts only frontend
 * tokens and yields the caller's email, while checkApiCaller tries both kinds of token and picks
 * one caller. The layer builds it from the two services.
 */
package io.alrelin.console.adapters

import eu.timepit.refined.types.string.NonEmptyString
import io.alrelin.admin.api.auth.AuthService
import io.alrelin.admin.api.common.ErrorInfo
import io.alrelin.admin.api.common.adapters.AuthenticationChecker
import io.alrelin.admin.api.common.dtos.AuthToken
import io.alrelin.admin.service.TokenService
import io.alrelin.core.domain.auth.ApiCaller
import io.alrelin.core.domain.auth.ApiCaller.User
import io.alrelin.core.domain.values.Email
import zio.{Cause, IO, ZIO, ZLayer}

class AuthenticationCheckerLive(authService: AuthService, tokenService: TokenService) extends AuthenticationChecker {

  override def checkUser(token: AuthToken): IO[ErrorInfo, Email] =
    authService
      .auth(token)
      .tapErrorCause(cause => ZIO.logInfoCause("Invalid token.", cause))
      .mapBoth(_ => ErrorInfo.Unauthorized("Invalid token."), _.email)

  // The token is checked both as a frontend token and as an api token; the api token wins when both are valid.
  override def checkApiCaller(token: NonEmptyString): IO[ErrorInfo, ApiCaller] = {
    for {
      // .either turns a failure into a value, so the api-token check below still runs instead of
      // the for stopping here.
      user     <- authService.auth(AuthToken(token)).map(u => User(u.email)).either
      apiToken <- tokenService.validateToken(token.value).either
      res <- (user, apiToken) match {
        case (Right(user), Right(apiToken)) =>
          ZIO.logWarning("Token is both valid as a frontend token and a api token !!! Let's keep the api token.")
            .as(apiToken)
        case (Right(user), Left(_))     => ZIO.succeed(user)
        case (Left(_), Right(apiToken)) => ZIO.succeed(apiToken)
        case (Left(feTokenError), Left(apiTokenError)) =>
          // Both causes go into one log entry, so neither check's reason is lost.
          ZIO.logInfoCause("Invalid token", Cause.Both(Cause.fail(feTokenError), Cause.fail(apiTokenError))) *>
            ZIO.fail(ErrorInfo.Unauthorized("Invalid token."))
      }
    } yield res
  }
}

object AuthenticationCheckerLive {

  val layer: ZLayer[AuthService & TokenService, Nothing, AuthenticationChecker] = {
    // The arguments fill the constructor in order, AuthService then TokenService.
    ZLayer.fromFunction(new AuthenticationCheckerLive(_, _))
  }

}
