/*
 * Runs a per-cluster task on a repeating schedule, and only while this instance holds the leader
 * lock. Each pass lists the clusters and runs the task on each cluster's admin client, with at
 * most clusterParallelism clusters at once.
 */
package io.alrelin.metadata.indexer.core.scheduler

import io.alrelin.admin.repository.KafkaClusterRepository.ListClustersFilter
import io.alrelin.admin.service.{KafkaCluster, KafkaClusterService}
import io.alrelin.devtools.api.core.adapters.KafkaAdminClient
import io.alrelin.metadata.indexer.core.IndexerConnectionManager
import io.alrelin.metadata.indexer.core.service.LeaderElectionService
import zio.*

import java.util.concurrent.TimeoutException

final class TaskScheduler(clusters: KafkaClusterService, leaderElection: LeaderElectionService, connections: IndexerConnectionManager) {
  def schedule[R](name: String, frequency: Duration, clusterParallelism: Int, jitter: Double, timeout: Duration, enabled: Boolean)(
      task: (KafkaCluster, KafkaAdminClient) => RIO[R, Unit]
  ): URIO[R, Unit] = {
    val run = clusters.listClusters(ListClustersFilter(None, None)).orDie.flatMap(
      ZIO.foreachParDiscard(_)(cluster =>
        connections.admin(cluster).flatMap(task(cluster, _))
          .timeoutFail(new TimeoutException(s"$name timed out"))(timeout)
          .catchAllCause(ZIO.logErrorCause(s"$name failed for cluster ${cluster.id.value}", _))
      ).withParallelism(clusterParallelism)
    )
    // The first pass runs at once. Each later pass waits frequency times a factor drawn between 1
    // - jitter and 1 + jitter, so 30s with jitter 0.1 waits 27 to 33s. With enabled false nothing
    // runs.
    ZIO.whenZIO(leaderElection.isLeader())(run).repeat(Schedule.spaced(frequency).jittered(1 - jitter, 1 + jitter)).when(enabled).unit
  }
}

object TaskScheduler {
  val live = ZLayer.fromFunction(new TaskScheduler(_, _, _))
}
