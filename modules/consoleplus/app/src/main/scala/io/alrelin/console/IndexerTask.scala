/*
 * Starts the indexers for metadata, schema registry, connectors, consumer lag and monitoring, each
 * on its own fiber. The lag exporter and monitoring states are built before their tasks are
 * forked, so the same Refs can also go to a cleanup loop that runs every 60 seconds. The fiber
 * then never completes. The connection manager, task scheduler, metrics reporter and monitoring
 * runner layers are built here, and the rest comes from the caller's environment.
 */
package io.alrelin.console

import io.alrelin.admin.repository.KafkaClusterRepository.ListClustersFilter
import io.alrelin.admin.service.KafkaClusterService
import io.alrelin.admin.service.KafkaClusterService.Error
import io.alrelin.console.configuration.IndexerConfiguration.AllConfigs
import io.alrelin.core.domain.clusters.values.ClusterId
import io.alrelin.devtools.api.common.types.cluster.TopicName
import io.alrelin.governance.models.kafka.KafkaConnectionService
import io.alrelin.metadata.db.repository._
import io.alrelin.metadata.indexer.core.LagExporterTask.{State => LagState}
import io.alrelin.metadata.indexer.core._
import io.alrelin.metadata.indexer.core.scheduler.TaskScheduler
import io.alrelin.metadata.indexer.core.service.{LeaderElectionService, SelfServeIndexerService}
import io.alrelin.metadata.indexer.core.utils.StateCleaner
import io.alrelin.metadata.lag.MetricsReporter
import io.alrelin.promexporter.PrometheusExporter
import zio._
import zio.kafka.admin.AdminClient.TopicDescription

/**
 * Task that runs indexing of clusters-data, monitoring data and various pieces of metadata.
 */
object IndexerTask {

  /**
   * Services the caller must supply. The scheduler, metrics reporter, connection manager and
   * monitoring runner are built inside scheduleTask on top of these.
   */
  type Env = KafkaClusterService
    with KafkaConnectionService
    with LeaderElectionService
    with SelfServeIndexerService
    with MetadataRepository
    with SchemaMetadataRepository
    with IndexRepository
    with ConnectMetadataRepository
    with PrometheusMetricRepository
    with AllConfigs

  /**
   * Spaced timing waits 60 seconds after each run ends, so cleanup runs never overlap.
   */
  val cleanScheduler = Schedule.spaced(zio.Duration.fromSeconds(60))

  def scheduleTask: ZIO[Env, Nothing, Unit] = {
    (for {

      _                   <- MetadataIndexingTask.runTask.fork
      _                   <- SchemaRegistryIndexingTask.runTask.fork
      _                   <- ConnectorsIndexingTask.runTask.fork
      // Built outside the forked task so the cleaner can share and prune the same Ref.
      lagExporterState    <- LagExporterTask.buildState
      _                   <- LagExporterTask.runTask(lagExporterState).fork
      monitoringTaskState <- MonitoringTask.buildState
      _                   <- MonitoringTask.runTask(monitoringTaskState).fork
      // periodically drop state and index entries of clusters that no longer exist
      _                   <- cleaningRef(lagExporterState, monitoringTaskState).ignore.repeat(cleanScheduler).fork
      // The forked tasks and the provided layers live as long as this fiber.
      _                   <- ZIO.never
    } yield ())
      .provideSome[Env](
        IndexerConnectionManager.live,
        mkTaskScheduler,
        MetricsReporter.live,
        mkMonitoringRunner
      )
  }

  private def cleaningRef(
      lagState: Ref[LagState],
      monitoringState: Ref[Map[ClusterId, Map[TopicName, TopicDescription]]]
    ): ZIO[KafkaClusterService with IndexRepository, Error, Unit] = {
    // If listing clusters fails, the Error stops this round before any state or index is touched.
    // The caller ignores the error, and the next round retries.
    for {
      clusters         <- ZIO.serviceWithZIO[KafkaClusterService](_.listClusters(ListClustersFilter(None, None))).map(_.map(_.id))
      repository       <- ZIO.service[IndexRepository]
      clusterSet        = clusters.toSet
      _                <- StateCleaner.cleanState(lagState, clusterSet)
      _                <- StateCleaner.cleanState(monitoringState, clusterSet)
      _                <- StateCleaner.cleanDatabase(repository, clusterSet)
    } yield ()
  }

  private def mkTaskScheduler: ZLayer[IndexerConnectionManager with KafkaClusterService with LeaderElectionService, Nothing, TaskScheduler] =
    TaskScheduler.live

  private def mkMonitoringRunner: ZLayer[IndexerConnectionManager with PrometheusMetricRepository, Nothing, MonitoringRunner] =
    // orDie turns exporter construction failures into defects, keeping the layer's error type
    // Nothing.
    PrometheusExporter.live.orDie >>> MonitoringRunner.live

}
