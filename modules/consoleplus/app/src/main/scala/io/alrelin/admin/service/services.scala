/*
 * Holds the user, API token and Kafka cluster services. Users and tokens are read through Jdbc and
 * fail with an exception when no row matches. Clusters come from the self-init config. A cluster's
 * certificates can be merged into its Kafka client properties.
 */
package io.alrelin.admin.service

import io.alrelin.admin.repository.Certificate
import io.alrelin.admin.repository.KafkaClusterRepository.ListClustersFilter
import io.alrelin.config.admin.configs.ConfigFromSelfInit
import io.alrelin.core.db.Jdbc
import io.alrelin.core.domain.auth.ApiCaller
import io.alrelin.core.domain.clusters.values.ClusterId
import io.alrelin.core.domain.organization.OrganizationId
import io.alrelin.core.domain.values.Email
import io.alrelin.devtools.api.common.model.BrokerConnectionParams
import zio.*

import java.util.UUID

final case class UserInfo(id: UUID, email: Email)

final class UserService(db: Jdbc) {
  def findUserById(id: UUID): Task[UserInfo] =
    db.query("SELECT email FROM users WHERE id = ?", id)(rs => UserInfo(id, Email(rs.getString(1)))).map(_.headOption).someOrFail(new Exception(s"No user $id"))
}

object UserService {
  val live = ZLayer.fromFunction(new UserService(_))
}

final class TokenService(db: Jdbc) {
  def validateToken(token: String): Task[ApiCaller.Token] =
    // A null created_by column becomes None through Option.
    db.query("SELECT name, created_by FROM api_tokens WHERE token = ?", token)(rs => ApiCaller.Token(rs.getString(1), Option(rs.getObject(2, classOf[UUID]))))
      .map(_.headOption)
      .someOrFail(new Exception("Unknown API token"))
}

object TokenService {
  val live = ZLayer.fromFunction(new TokenService(_))
}

final case class KafkaConnect(id: String, url: String)

final case class KafkaCluster(
    id: ClusterId,
    name: String,
    bootstrapServers: String,
    properties: Map[String, String] = Map.empty,
    schemaRegistryUrl: Option[String] = None,
    kafkaConnects: List[KafkaConnect] = Nil
) {
  /**
   * With certificates, two truststore properties are added, overriding any keys with the same
   * name, and the PEM texts are joined by newlines, so certificates A and B give "A\nB". With no
   * certificates, the properties pass unchanged.
   */
  def toBrokerConnectionParams(certificates: List[Certificate]): BrokerConnectionParams =
    BrokerConnectionParams(
      bootstrapServers,
      if (certificates.isEmpty) properties
      else properties ++ Map("ssl.truststore.type" -> "PEM", "ssl.truststore.certificates" -> certificates.map(_.pem).mkString("\n"))
    )
}

final class KafkaClusterService(config: ConfigFromSelfInit) {
  def get(id: ClusterId, organizationId: OrganizationId): IO[KafkaClusterService.Error, KafkaCluster] =
    // Fails with Error when the filter matches no cluster.
    listClusters(ListClustersFilter(Some(organizationId), Some(Set(id)))).map(_.headOption).someOrFail(KafkaClusterService.Error(s"Unknown cluster ${id.value}"))

  def listClusters(filter: ListClustersFilter): IO[KafkaClusterService.Error, List[KafkaCluster]] =
    // Every configured cluster belongs to the default organization. A filter naming another
    // organization yields Nil, and an absent filter field matches all; None with Some(Set(id))
    // gives just that cluster.
    ZIO.succeed(config.clusters.filter(c => filter.organizationId.forall(_ == OrganizationId.defaultOrg) && filter.clusterIds.forall(_.contains(c.id))))
}

object KafkaClusterService {
  final case class Error(message: String) extends Exception(message)

  val live = ZLayer.fromFunction(new KafkaClusterService(_))
}
