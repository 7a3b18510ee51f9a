/*
 * Declares admin HTTP endpoints: a public, tracked listing of the configured Kafka clusters, and
 * an internal route returning the license status held in the environment.
 */
package io.alrelin.admin.api.server

import io.alrelin.admin.api.common.adapters.AuthenticationChecker
import io.alrelin.admin.api.common.{EndPoint, ErrorInfo, SegmentInterceptorService}
import io.alrelin.admin.license.LicenseStatus
import io.alrelin.admin.repository.KafkaClusterRepository.ListClustersFilter
import io.alrelin.admin.service.KafkaClusterService
import io.alrelin.config.FeatureFlags
import io.circe.Codec
import sttp.tapir.Schema
import sttp.tapir.json.circe.*
import sttp.tapir.ztapir.*
import zio.ZIO

object AdminServer {
  type RoutesEnv = AuthenticationChecker & SegmentInterceptorService & KafkaClusterService & LicenseStatus

  final case class KafkaClusterView(id: String, name: String, bootstrapServers: String) derives Codec.AsObject, Schema

  /**
   * Lists clusters with an empty filter. Any service error becomes a ServerError carrying its
   * message. Each cluster is reduced to id, name and bootstrap servers, leaving out its
   * properties, registry URL and connectors.
   */
  def publicEndpoints[R <: RoutesEnv](featureFlags: FeatureFlags): List[ZServerEndpoint[R, Any]] = List(
    EndPoint.public.get
      .in("public" / "console" / "v2" / "clusters")
      .out(jsonBody[List[KafkaClusterView]])
      .tag("kafka-clusters")
      .serverLogic(EndPoint.tracked { _ =>
        ZIO
          .serviceWithZIO[KafkaClusterService](_.listClusters(ListClustersFilter(None, None)))
          .mapBoth(e => ErrorInfo.ServerError(e.getMessage), _.map(c => KafkaClusterView(c.id.value, c.name, c.bootstrapServers)))
      })
      .widen[R]
  )

  /**
   * The license route carries the hidden tag, ignores the authenticated email and returns the
   * LicenseStatus value from the environment as is.
   */
  def internalEndpoints[R <: RoutesEnv]: List[ZServerEndpoint[R, Any]] = List(
    EndPoint.internal.get
      .in("api" / "license")
      .out(jsonBody[LicenseStatus])
      .tag(EndPoint.hiddenTag)
      .serverLogic(_ => _ => ZIO.service[LicenseStatus])
      .widen[R]
  )
}
