// Stand-in for the Segment analytics service, which is not rebuilt: each event is logged.
package io.alrelin.analytics

import io.alrelin.core.domain.values.Email
import zio.*

final class SegmentService {
  def onApiInteracted(method: String, endpoint: String, statusCode: Int, apiClient: ApiClient, email: Email): UIO[Unit] =
    ZIO.logInfo(s"analytics event api_interacted: $method $endpoint $statusCode client=${apiClient.name} email=${email.value}")
}

object SegmentService {
  val live = ZLayer.succeed(new SegmentService)
}
