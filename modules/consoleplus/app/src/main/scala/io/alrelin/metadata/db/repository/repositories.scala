/*
 * Stores indexed cluster metadata through Jdbc, keyed by cluster id: topic shapes, schema
 * subjects, connector names, per-task index runs and numeric cluster metrics. Writers give
 * db.replace a table, the key columns that scope the rows, the column names and one value row per
 * item. Readers run SQL through db.query and map each result row. Each repository is provided as a
 * layer that needs only Jdbc.
 */
package io.alrelin.metadata.db.repository

import io.alrelin.core.db.Jdbc
import io.alrelin.core.domain.clusters.values.ClusterId
import io.circe.Codec
import sttp.tapir.Schema
import zio.*

final case class TopicMetadata(name: String, partitions: Int, replicationFactor: Int) derives Codec.AsObject, Schema

final class MetadataRepository(db: Jdbc) {
  def saveTopics(cluster: ClusterId, topics: List[TopicMetadata]): Task[Unit] =
    // Each value row lists name, partitions and replication factor in the same order as the column
    // names, so a new column must be added to both.
    db.replace("topics", Map("cluster_id" -> cluster.value), Seq("name", "partitions", "replication_factor"), topics.map(t => Seq(t.name, t.partitions, t.replicationFactor)))

  def topics(cluster: ClusterId): Task[List[TopicMetadata]] =
    // Results are sorted by name, and columns are read by position, 1 to 3.
    db.query("SELECT name, partitions, replication_factor FROM topics WHERE cluster_id = ? ORDER BY name", cluster.value)(rs =>
      TopicMetadata(rs.getString(1), rs.getInt(2), rs.getInt(3))
    )
}

object MetadataRepository {
  val live = ZLayer.fromFunction(new MetadataRepository(_))
}

final class SchemaMetadataRepository(db: Jdbc) {
  def saveSubjects(cluster: ClusterId, subjects: List[String]): Task[Unit] =
    db.replace("schema_subjects", Map("cluster_id" -> cluster.value), Seq("subject"), subjects.map(Seq(_)))
}

object SchemaMetadataRepository {
  val live = ZLayer.fromFunction(new SchemaMetadataRepository(_))
}

final class ConnectMetadataRepository(db: Jdbc) {
  def saveConnectors(cluster: ClusterId, connectId: String, connectors: List[String]): Task[Unit] =
    db.replace("connectors", Map("cluster_id" -> cluster.value, "connect_id" -> connectId), Seq("name"), connectors.map(Seq(_)))
}

object ConnectMetadataRepository {
  val live = ZLayer.fromFunction(new ConnectMetadataRepository(_))
}

final class IndexRepository(db: Jdbc) {
  def saveRun(cluster: ClusterId, task: String): Task[Unit] =
    // Writes one row for the cluster and task, with indexed_at set to the current instant; the
    // indexer passes the task names metadata, schema-registry and connect.
    db.replace("indexes", Map("cluster_id" -> cluster.value, "task" -> task), Seq("indexed_at"), Seq(Seq(java.time.Instant.now)))

  def clusterIds: Task[List[ClusterId]] = db.query("SELECT DISTINCT cluster_id FROM indexes")(rs => ClusterId(rs.getString(1)))

  def delete(cluster: ClusterId): Task[Unit] = db.update("DELETE FROM indexes WHERE cluster_id = ?", cluster.value).unit
}

object IndexRepository {
  val live = ZLayer.fromFunction(new IndexRepository(_))
}

final class PrometheusMetricRepository(db: Jdbc) {
  def save(cluster: ClusterId, metrics: Map[String, Long]): Task[Unit] =
    db.replace("cluster_metrics", Map("cluster_id" -> cluster.value), Seq("name", "value"), metrics.toSeq.map((name, value) => Seq(name, value)))

  def find(cluster: ClusterId): Task[Map[String, Long]] =
    // If the query returns a metric name twice, toMap keeps the last row for that name.
    db.query("SELECT name, value FROM cluster_metrics WHERE cluster_id = ?", cluster.value)(rs => rs.getString(1) -> rs.getLong(2)).map(_.toMap)
}

object PrometheusMetricRepository {
  val live = ZLayer.fromFunction(new PrometheusMetricRepository(_))
}
