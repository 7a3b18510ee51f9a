/*
 * Thin blocking JDBC wrapper. Each call borrows a connection from the data source, runs on the
 * blocking pool and closes the connection when done. The layer builds a PostgreSQL data source
 * from config and runs the bundled schema.sql before handing out Jdbc. Repositories can therefore
 * rely on the tables existing.
 */
package io.alrelin.core.db

import io.alrelin.config.input.ConsoleConfig
import org.postgresql.ds.PGSimpleDataSource
import zio.*

import java.sql.{Connection, PreparedStatement, ResultSet}
import java.time.{Instant, OffsetDateTime, ZoneOffset}
import javax.sql.DataSource
import scala.io.Source
import scala.util.Using

final class Jdbc(dataSource: DataSource) {
  def query[A](sql: String, params: Any*)(row: ResultSet => A): Task[List[A]] =
    withConnection { connection =>
      val rs = prepare(connection, sql, params).executeQuery()
      // Advances the cursor until next returns false, mapping each row in order. toList forces
      // every row while the connection is still open.
      Iterator.continually(rs).takeWhile(_.next()).map(row).toList
    }

  def update(sql: String, params: Any*): Task[Int] = withConnection(prepare(_, sql, params).executeUpdate())

  /**
   * Replaces the rows matching where with a delete followed by one insert per row, each prefixed
   * with the where values, in one transaction. For example, where {cluster -> c1}, columns [name]
   * and rows [[a],[b]] run one DELETE and two INSERTs of (cluster, name).
   */
  def replace(table: String, where: Map[String, Any], columns: Seq[String], rows: Seq[Seq[Any]]): Task[Unit] =
    withConnection { connection =>
      connection.setAutoCommit(false)
      prepare(connection, s"DELETE FROM $table WHERE ${where.keys.map(_ + " = ?").mkString(" AND ")}", where.values.toSeq).executeUpdate()
      val insert = s"INSERT INTO $table (${(where.keys ++ columns).mkString(", ")}) VALUES (${Seq.fill(where.size + columns.size)("?").mkString(", ")})"
      rows.foreach(row => prepare(connection, insert, where.values.toSeq ++ row).executeUpdate())
      connection.commit()
    }

  val connection = ZIO.fromAutoCloseable(ZIO.attemptBlocking(dataSource.getConnection))

  private def withConnection[A](f: Connection => A): Task[A] = ZIO.attemptBlocking(Using.resource(dataSource.getConnection)(f))

  private def prepare(connection: Connection, sql: String, params: Seq[Any]): PreparedStatement = {
    val statement = connection.prepareStatement(sql)
    params.zipWithIndex.foreach {
      // Instants are sent as UTC offset date-times, and other values go to setObject as given.
      // JDBC parameters are 1-based, hence i + 1.
      case (instant: Instant, i) => statement.setObject(i + 1, OffsetDateTime.ofInstant(instant, ZoneOffset.UTC))
      case (param, i)            => statement.setObject(i + 1, param)
    }
    statement
  }
}

object Jdbc {
  val live: ZLayer[ConsoleConfig, Throwable, Jdbc] = ZLayer(ZIO.serviceWithZIO[ConsoleConfig] { config =>
    val dataSource = new PGSimpleDataSource()
    dataSource.setUrl(config.database.url)
    dataSource.setUser(config.database.user)
    dataSource.setPassword(config.database.password)
    val schema = Using.resource(Source.fromResource("schema.sql"))(_.mkString)
    // Layer creation fails if the schema script fails.
    ZIO.attemptBlocking(Using.resource(dataSource.getConnection)(_.createStatement().execute(schema))).as(Jdbc(dataSource))
  })
}
