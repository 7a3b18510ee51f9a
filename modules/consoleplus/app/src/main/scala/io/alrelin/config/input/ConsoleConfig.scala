/*
 * Describes the full console configuration tree and derives its reader. Clusters and certificates
 * default to empty lists. HTTPS, monitoring, audit publishing and the license token are optional
 * sections.
 */
package io.alrelin.config.input

import io.alrelin.admin.repository.Certificate
import io.alrelin.admin.service.KafkaCluster
import io.alrelin.config.Environment
import io.alrelin.config.admin.configs.AuditLogEventPublisherConfig
import zio.Config
import zio.config.magnolia.{DeriveConfig, deriveConfig}

import java.nio.file.{Path, Paths}

final case class ConsoleConfig(
    environment: Environment,
    enableProductMetrics: Boolean,
    signPubKey: String,
    https: Option[HttpsConfig],
    database: DatabaseConfig,
    clusters: List[KafkaCluster] = Nil,
    certificates: List[Certificate] = Nil,
    indexerConfig: IndexerInputConfig,
    monitoring: Option[Map[String, String]],
    auditLogPublisher: Option[AuditLogEventPublisherConfig],
    licenseToken: Option[String]
)

final case class HttpsConfig(cert: Path, key: Path, keyPassword: Option[String])

final case class DatabaseConfig(url: String, user: String, password: String)

final case class IndexerInputConfig(
    metadataIndexer: TaskInputConfig,
    connectIndexer: TaskInputConfig,
    registryIndexer: TaskInputConfig,
    lagExporter: TaskInputConfig,
    monitoringConfig: TaskInputConfig
)

final case class TaskInputConfig(frequency: Long, indexerTimeout: Long, clusterParallelism: Int)

object ConsoleConfig {
  /**
   * Reads paths as plain strings and converts them with Paths.get, which lets the cert and key
   * fields of HttpsConfig be derived.
   */
  private given DeriveConfig[Path] = DeriveConfig[String].map(Paths.get(_))

  val config: Config[ConsoleConfig] = deriveConfig[ConsoleConfig]
}
