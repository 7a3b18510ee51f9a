/*
 * Contract used by the endpoint security logic. checkUser turns a user token into an email, and
 * checkApiCaller turns a public API token into an ApiCaller; both fail with ErrorInfo.
 */
package io.alrelin.admin.api.common.adapters

import eu.timepit.refined.types.string.NonEmptyString
import io.alrelin.admin.api.common.ErrorInfo
import io.alrelin.admin.api.common.dtos.AuthToken
import io.alrelin.core.domain.auth.ApiCaller
import io.alrelin.core.domain.values.Email
import zio.IO

trait AuthenticationChecker {
  def checkUser(token: AuthToken): IO[ErrorInfo, Email]

  def checkApiCaller(token: NonEmptyString): IO[ErrorInfo, ApiCaller]
}
