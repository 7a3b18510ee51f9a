/*
 * Plain configuration shapes: the clusters and certificates read at startup, and the audit event
 * destination, given as a cluster, a topic name and that topic's partition count and replication
 * factor.
 */
package io.alrelin.config.admin.configs

import io.alrelin.admin.repository.Certificate
import io.alrelin.admin.service.KafkaCluster
import io.alrelin.core.domain.clusters.values.ClusterId

final case class ConfigFromSelfInit(clusters: List[KafkaCluster], certificates: List[Certificate])

final case class AuditLogEventPublisherConfig(cluster: ClusterId, topicName: String, topicConfig: TopicConfig)

final case class TopicConfig(partition: Int, replicationFactor: Int)
