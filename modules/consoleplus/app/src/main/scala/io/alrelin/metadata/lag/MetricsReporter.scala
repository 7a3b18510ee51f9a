/*
 * Publishes one partition's consumer group lag as two gauges with the same cluster, group, topic
 * and partition labels: the offset lag as it is, and the time lag in seconds, so 1500 ms becomes
 * 1.5.
 */
package io.alrelin.metadata.lag

import io.alrelin.core.domain.clusters.values.ClusterId
import org.apache.kafka.common.TopicPartition
import zio.metrics.{Metric, MetricLabel}
import zio.*

final class MetricsReporter {
  def report(cluster: ClusterId, group: String, partition: TopicPartition, offsetLag: Long, timeLagMs: Long): UIO[Unit] = {
    val labels = Set("cluster" -> cluster.value, "group" -> group, "topic" -> partition.topic, "partition" -> partition.partition.toString).map(MetricLabel(_, _))
    Metric.gauge("kafka_consumergroup_group_lag").tagged(labels).set(offsetLag.toDouble) *>
      Metric.gauge("kafka_consumergroup_group_lag_seconds").tagged(labels).set(timeLagMs / 1000.0)
  }
}

object MetricsReporter {
  val live = ZLayer.succeed(new MetricsReporter)
}
