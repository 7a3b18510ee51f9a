/*
 * Opens a scoped admin client for a cluster. It loads the default organization's certificates,
 * builds connection parameters from the cluster and those certificates, and builds the factory's
 * admin layer with no timeout; the client closes when the caller's Scope ends.
 */
package io.alrelin.governance.models.kafka

import io.alrelin.admin.repository.CertificateRepository
import io.alrelin.admin.service.KafkaCluster
import io.alrelin.core.domain.organization.OrganizationId
import io.alrelin.devtools.api.core.adapters.{KafkaAdminClient, KafkaClientFactory}
import zio.*

final class KafkaConnectionService(certificates: CertificateRepository, factory: KafkaClientFactory) {
  def adminClient(cluster: KafkaCluster): ZIO[Scope, Throwable, KafkaAdminClient] =
    certificates.findByOrganizationId(OrganizationId.defaultOrg).flatMap(certs => factory.makeAdminClient(cluster.toBrokerConnectionParams(certs), None).build).map(_.get)
}

object KafkaConnectionService {
  val live = ZLayer.fromFunction(new KafkaConnectionService(_, _))
}
