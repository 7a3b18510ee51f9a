/*
 * Reduces topic descriptions to three cluster counts and saves them: topics, partitions, and
 * partitions with fewer in-sync replicas than replicas. For topics with 2 and 1 partitions, one of
 * them short an in-sync replica, it saves 2, 3 and 1.
 */
package io.alrelin.promexporter

import io.alrelin.core.domain.clusters.values.ClusterId
import io.alrelin.devtools.api.common.types.cluster.TopicName
import io.alrelin.metadata.db.repository.PrometheusMetricRepository
import zio.kafka.admin.AdminClient.TopicDescription
import zio.*

final class PrometheusExporter(repository: PrometheusMetricRepository) {
  def exportMetrics(cluster: ClusterId, topics: Map[TopicName, TopicDescription]): Task[Unit] = {
    val partitions = topics.values.flatMap(_.partitions)
    repository.save(
      cluster,
      Map(
        "topic_count"                 -> topics.size.toLong,
        "partition_count"             -> partitions.size.toLong,
        "under_replicated_partitions" -> partitions.count(p => p.inSyncReplicas < p.replicas).toLong
      )
    )
  }
}

object PrometheusExporter {
  val live: ZLayer[PrometheusMetricRepository, Throwable, PrometheusExporter] = ZLayer.fromFunction(new PrometheusExporter(_))
}
