/*
 * Decides leadership by trying a PostgreSQL advisory lock on a connection obtained when the layer
 * is built. The lock belongs to that session, so repeated calls by the holder keep returning true.
 * Errors are logged and count as not leader.
 */
package io.alrelin.metadata.indexer.core.service

import io.alrelin.core.db.Jdbc
import zio.*

import java.sql.Connection
import scala.util.Using

final class LeaderElectionService(connection: Connection) {
  def isLeader(): UIO[Boolean] =
    ZIO
      .attemptBlocking(Using.resource(connection.prepareStatement("SELECT pg_try_advisory_lock(?)")) { statement =>
        statement.setLong(1, LeaderElectionService.lockKey)
        val rs = statement.executeQuery()
        rs.next() && rs.getBoolean(1)
      })
      .catchAllCause(cause => ZIO.logWarningCause("Leader election failed", cause).as(false))
}

object LeaderElectionService {
  private val lockKey = 4242L

  val live = ZLayer.scoped(ZIO.serviceWithZIO[Jdbc](_.connection).map(LeaderElectionService(_)))
}
