/*
 * Contract for reporting a public API call's outcome, given the caller, client, HTTP method,
 * endpoint path, and either the error or the result.
 */
package io.alrelin.admin.api.common

import io.alrelin.analytics.ApiClient
import io.alrelin.core.domain.auth.ApiCaller
import sttp.model.Method
import zio.UIO

trait SegmentInterceptorService {
  def sendSegmentEvent[O](caller: ApiCaller, apiClient: ApiClient, output: Either[ErrorInfo, O], method: Option[Method], endpoint: String): UIO[Unit]
}
