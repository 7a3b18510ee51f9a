/*
 * Serves a cluster's stored metrics as a JSON map of name to value, under a public v2 path and an
 * internal api path that share clusterMetrics. A cluster with no stored rows gets an empty map,
 * and repository failures become ServerError carrying the exception message. The public endpoint
 * goes through EndPoint.tracked, while the internal one ignores the first argument serverLogic
 * passes.
 */
package io.alrelin.monitoring

import io.alrelin.admin.api.common.adapters.AuthenticationChecker
import io.alrelin.admin.api.common.{EndPoint, ErrorInfo, SegmentInterceptorService}
import io.alrelin.core.domain.clusters.values.ClusterId
import io.alrelin.metadata.db.repository.PrometheusMetricRepository
import sttp.tapir.json.circe.*
import sttp.tapir.ztapir.*
import zio.ZIO
import zio.metrics.connectors.prometheus.PrometheusPublisher

object MonitoringServer {
  type Env = PrometheusMetricRepository & PrometheusPublisher & AuthenticationChecker & SegmentInterceptorService

  private def clusterMetrics(cluster: String) =
    ZIO.serviceWithZIO[PrometheusMetricRepository](_.find(ClusterId(cluster))).mapError(e => ErrorInfo.ServerError(e.getMessage))

  def publicEndpoints[R <: Env]: List[ZServerEndpoint[R, Any]] = List(
    EndPoint.public.get
      .in("public" / "monitoring" / "v2" / "cluster" / path[String]("cluster") / "metrics")
      .out(jsonBody[Map[String, Long]])
      .tag("cluster-monitoring")
      .serverLogic(EndPoint.tracked(clusterMetrics))
      .widen[R]
  )

  def endpoints[R <: Env]: List[ZServerEndpoint[R, Any]] = List(
    EndPoint.internal.get
      .in("api" / "monitoring" / "cluster" / path[String]("cluster") / "metrics")
      .out(jsonBody[Map[String, Long]])
      .tag("cluster-monitoring")
      .serverLogic(_ => clusterMetrics)
      .widen[R]
  )
}
