/*
 * Exposes the topic list of one Kafka cluster twice, as a tracked public route and as an internal
 * route. Both read topic metadata from MetadataRepository using the cluster path segment.
 */
package io.alrelin.devtools.api

import io.alrelin.admin.api.common.adapters.AuthenticationChecker
import io.alrelin.admin.api.common.{EndPoint, ErrorInfo, SegmentInterceptorService}
import io.alrelin.core.domain.clusters.values.ClusterId
import io.alrelin.metadata.db.repository.{MetadataRepository, TopicMetadata}
import sttp.tapir.json.circe.*
import sttp.tapir.ztapir.*
import zio.ZIO

object Server {
  type AppEnv = MetadataRepository & AuthenticationChecker & SegmentInterceptorService

  private def topics(cluster: String) =
    // Any repository failure becomes a ServerError carrying its message.
    ZIO.serviceWithZIO[MetadataRepository](_.topics(ClusterId(cluster))).mapError(e => ErrorInfo.ServerError(e.getMessage))

  def publicRestApiEndpoint[R <: AppEnv]: List[ZServerEndpoint[R, Any]] = List(
    EndPoint.public.get
      .in("public" / "kafka" / "v2" / "cluster" / path[String]("cluster") / "topics")
      .out(jsonBody[List[TopicMetadata]])
      .tag("kafka-topics")
      .serverLogic(EndPoint.tracked(topics))
      .widen[R]
  )

  def internalRestApiEndpoint[R <: AppEnv]: List[ZServerEndpoint[R, Any]] = List(
    EndPoint.internal.get
      .in("api" / "kafka" / "cluster" / path[String]("cluster") / "topics")
      .out(jsonBody[List[TopicMetadata]])
      .tag("kafka-topics")
      .serverLogic(_ => topics)
      .widen[R]
  )
}
