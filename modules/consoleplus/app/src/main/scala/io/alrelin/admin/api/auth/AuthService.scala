/*
 * Resolves a bearer token to the signed-in user by finding a session that has not yet expired at
 * the current clock instant, and fails when there is none.
 */
package io.alrelin.admin.api.auth

import io.alrelin.admin.api.common.dtos.AuthToken
import io.alrelin.admin.repository.SessionValueRepository
import io.alrelin.admin.service.UserInfo
import zio.*

final class AuthService(sessions: SessionValueRepository) {
  def auth(token: AuthToken): Task[UserInfo] =
    Clock.instant.flatMap(sessions.findUser(token.value.value, _)).someOrFail(new Exception("No live session for this token"))
}

object AuthService {
  val live = ZLayer.fromFunction(new AuthService(_))
}
