/*
 * Defines the indexer's scheduled jobs, each a TaskScheduler schedule built from its own config:
 * topic metadata, schema registry subjects, Kafka Connect connectors, consumer lag export and
 * topic monitoring. The three indexing jobs save what they fetch and then record a run in
 * IndexRepository. The lag and monitoring jobs keep per-cluster state in a Ref that the caller
 * creates with buildState and passes to runTask. IndexerConnectionManager supplies the cached
 * admin client that each job receives.
 */
package io.alrelin.metadata.indexer.core

import io.alrelin.admin.service.KafkaCluster
import io.alrelin.core.domain.clusters.values.ClusterId
import io.alrelin.devtools.api.common.types.cluster.TopicName
import io.alrelin.devtools.api.core.adapters.KafkaAdminClient
import io.alrelin.governance.models.kafka.KafkaConnectionService
import io.alrelin.metadata.db.repository.*
import io.alrelin.metadata.lag.LookupTable.MemoryTableConfig
import io.alrelin.metadata.lag.{LookupTable, MetricsReporter}
import io.alrelin.metadata.indexer.core.scheduler.TaskScheduler
import io.alrelin.promexporter.PrometheusExporter
import zio.*
import io.circe.Decoder
import io.circe.parser.decode
import zio.kafka.admin.AdminClient.TopicDescription

import java.net.URI
import java.net.http.{HttpClient, HttpRequest, HttpResponse}
import java.util.concurrent.TimeUnit.MILLISECONDS
import scala.util.chaining.*

object HttpJson {
  private val client = HttpClient.newHttpClient()

  /**
   * Sends an asynchronous GET and decodes the body as JSON into A; any status other than 200, and
   * any body that fails to decode, fails the effect.
   */
  def get[A: Decoder](url: String): Task[A] =
    ZIO
      .fromCompletionStage(client.sendAsync(HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.ofString()))
      .filterOrFail(_.statusCode == 200)(new Exception(s"GET $url failed"))
      .flatMap(response => ZIO.fromEither(decode[A](response.body)))
}

object MetadataIndexingTask {
  final case class Config(frequency: Duration, clusterParallelism: Int, jitter: Double, timeout: Duration, enabled: Boolean)

  val runTask: URIO[TaskScheduler & MetadataRepository & IndexRepository & Config, Unit] =
    ZIO.serviceWithZIO[Config](c =>
      ZIO.serviceWithZIO[TaskScheduler](_.schedule("metadata indexer", c.frequency, c.clusterParallelism, c.jitter, c.timeout, c.enabled) { (cluster, admin) =>
        // Replication factor comes from the first partition's replicas, or 0 for a topic with no
        // partitions. The run is recorded only after the save succeeds, because *> skips it on
        // failure.
        admin.describeTopics.flatMap(topics =>
          ZIO.serviceWithZIO[MetadataRepository](
            _.saveTopics(cluster.id, topics.values.toList.map(t => TopicMetadata(t.name, t.partitions.size, t.partitions.headOption.fold(0)(_.replicas))))
          )
        ) *> ZIO.serviceWithZIO[IndexRepository](_.saveRun(cluster.id, "metadata"))
      })
    )
}

object SchemaRegistryIndexingTask {
  final case class Config(frequency: Duration, clusterParallelism: Int, jitter: Double, timeout: Duration, enabled: Boolean)

  val runTask: URIO[TaskScheduler & SchemaMetadataRepository & IndexRepository & Config, Unit] =
    ZIO.serviceWithZIO[Config](c =>
      ZIO.serviceWithZIO[TaskScheduler](_.schedule("schema registry indexer", c.frequency, c.clusterParallelism, c.jitter, c.timeout, c.enabled) { (cluster, _) =>
        // A cluster without a schema registry URL fetches nothing but still records a run;
        // subjects are read from url/subjects.
        ZIO.foreachDiscard(cluster.schemaRegistryUrl)(url =>
          HttpJson.get[List[String]](s"$url/subjects").flatMap(subjects => ZIO.serviceWithZIO[SchemaMetadataRepository](_.saveSubjects(cluster.id, subjects)))
        ) *> ZIO.serviceWithZIO[IndexRepository](_.saveRun(cluster.id, "schema-registry"))
      })
    )
}

object ConnectorsIndexingTask {
  final case class Config(frequency: Duration, clusterParallelism: Int, jitter: Double, timeout: Duration, enabled: Boolean)

  val runTask: URIO[TaskScheduler & ConnectMetadataRepository & IndexRepository & Config, Unit] =
    ZIO.serviceWithZIO[Config](c =>
      ZIO.serviceWithZIO[TaskScheduler](_.schedule("connectors indexer", c.frequency, c.clusterParallelism, c.jitter, c.timeout, c.enabled) { (cluster, _) =>
        // Connects are handled in order, and a failed fetch or save skips the remaining connects
        // and the run record for this cluster.
        ZIO.foreachDiscard(cluster.kafkaConnects)(connect =>
          HttpJson.get[List[String]](s"${connect.url}/connectors").flatMap(names =>
            ZIO.serviceWithZIO[ConnectMetadataRepository](_.saveConnectors(cluster.id, connect.id, names))
          )
        ) *> ZIO.serviceWithZIO[IndexRepository](_.saveRun(cluster.id, "connect"))
      })
    )
}

object LagExporterTask {
  final case class ExporterTaskConfig(frequency: Duration, clusterParallelism: Int, timeout: Duration, enabled: Boolean)

  /**
   * Holds the sampled end offsets of each cluster, which turn a committed offset into a time lag.
   */
  type State = Map[ClusterId, LookupTable]

  val buildState: UIO[Ref[State]] = Ref.make(Map.empty)

  def runTask(state: Ref[State]): URIO[TaskScheduler & MetricsReporter & ExporterTaskConfig & MemoryTableConfig, Unit] =
    ZIO.serviceWithZIO[ExporterTaskConfig](c =>
      ZIO.serviceWithZIO[TaskScheduler](_.schedule("lag exporter", c.frequency, c.clusterParallelism, 0, c.timeout, c.enabled) { (cluster, admin) =>
        for {
          size     <- ZIO.serviceWith[MemoryTableConfig](_.size)
          groups   <- admin.consumerGroupOffsets
          // End offsets are requested only for partitions that some consumer group has committed.
          ends     <- admin.endOffsets(groups.values.flatMap(_.keySet).toSet)
          now      <- Clock.currentTime(MILLISECONDS)
          // In one atomic step, modify appends the new end offsets, keeps the last size samples,
          // stores the table for the cluster and returns it.
          table    <- state.modify(s => s.getOrElse(cluster.id, LookupTable.empty).add(ends, now, size).pipe(t => t -> s.updated(cluster.id, t)))
          reporter <- ZIO.service[MetricsReporter]
          // Sends one report per group and partition and skips partitions missing from ends.
          // Offset lag is end minus committed, so end 3 and committed 1 give 2.
          _ <- ZIO.foreachDiscard(for { (group, offsets) <- groups; (tp, committed) <- offsets; end <- ends.get(tp) } yield (group, tp, committed, end))(
                 (group, tp, committed, end) => reporter.report(cluster.id, group, tp, end - committed, table.timeLag(tp, committed, now))
               )
        } yield ()
      })
    )
}

object MonitoringTask {
  final case class Config(frequency: Duration, clusterParallelism: Int, timeout: Duration, enabled: Boolean)

  type State = Map[ClusterId, Map[TopicName, TopicDescription]]

  val buildState: UIO[Ref[State]] = Ref.make(Map.empty)

  def runTask(state: Ref[State]): URIO[TaskScheduler & MonitoringRunner & Config, Unit] =
    ZIO.serviceWithZIO[Config](c =>
      ZIO.serviceWithZIO[TaskScheduler](_.schedule("monitoring", c.frequency, c.clusterParallelism, 0, c.timeout, c.enabled)((cluster, admin) =>
        ZIO.serviceWithZIO[MonitoringRunner](_.run(cluster.id, admin, state))
      ))
    )
}

final class MonitoringRunner(exporter: PrometheusExporter) {
  def run(cluster: ClusterId, admin: KafkaAdminClient, state: Ref[MonitoringTask.State]): Task[Unit] =
    // The descriptions are stored in state before the export, so state is updated even when the
    // export fails.
    admin.describeTopics.tap(topics => state.update(_.updated(cluster, topics))).flatMap(exporter.exportMetrics(cluster, _))
}

object MonitoringRunner {
  val live = ZLayer.fromFunction(new MonitoringRunner(_))
}

/**
 * Keeps one admin client per cluster id. Each client is opened in the layer's scope, so it
 * outlives the task pass that asked for it and closes when the layer is released.
 */
final class IndexerConnectionManager(connections: KafkaConnectionService, scope: Scope, clients: Ref.Synchronized[Map[ClusterId, KafkaAdminClient]]) {
  def admin(cluster: KafkaCluster): Task[KafkaAdminClient] =
    // modifyZIO holds the map while a client opens, so concurrent calls for one cluster open only
    // one client; a failed open leaves the map unchanged.
    clients.modifyZIO(open =>
      open.get(cluster.id) match {
        case Some(client) => ZIO.succeed(client -> open)
        case None         => scope.extend(connections.adminClient(cluster)).map(client => client -> open.updated(cluster.id, client))
      }
    )
}

object IndexerConnectionManager {
  val live: ZLayer[KafkaConnectionService, Nothing, IndexerConnectionManager] = ZLayer.scoped(
    for {
      connections <- ZIO.service[KafkaConnectionService]
      scope       <- ZIO.scope
      clients     <- Ref.Synchronized.make(Map.empty[ClusterId, KafkaAdminClient])
    } yield IndexerConnectionManager(connections, scope, clients)
  )
}
