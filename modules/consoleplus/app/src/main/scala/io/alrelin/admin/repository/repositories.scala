/*
 * Data access for sessions, audit events and certificates. Sessions and audit events go through
 * Jdbc queries, while certificates come from the self-init config; each class has a ZLayer.
 */
package io.alrelin.admin.repository

import io.alrelin.admin.service.UserInfo
import io.alrelin.audit.v3.{AuditLogEvent, AuditLogEventType}
import io.alrelin.config.admin.configs.ConfigFromSelfInit
import io.alrelin.core.db.Jdbc
import io.alrelin.core.domain.clusters.values.ClusterId
import io.alrelin.core.domain.organization.OrganizationId
import io.alrelin.core.domain.values.Email
import zio.*

import java.time.{Instant, OffsetDateTime}
import java.util.UUID

final class SessionValueRepository(db: Jdbc) {
  /**
   * Joins a session to its user and keeps only sessions expiring strictly after now, so one
   * expiring exactly at now counts as dead. Only the first row is returned.
   */
  def findUser(token: String, now: Instant): Task[Option[UserInfo]] =
    db.query("SELECT u.id, u.email FROM sessions s JOIN users u ON u.id = s.user_id WHERE s.token = ? AND s.expires_at > ?", token, now)(rs =>
      UserInfo(rs.getObject(1, classOf[UUID]), Email(rs.getString(2)))
    ).map(_.headOption)
}

object SessionValueRepository {
  val live = ZLayer.fromFunction(new SessionValueRepository(_))
}

final class RefreshTokenRepository

object RefreshTokenRepository {
  val live = ZLayer.succeed(new RefreshTokenRepository)
}

final case class Certificate(pem: String)

final class CertificateRepository(config: ConfigFromSelfInit) {
  /**
   * Only the default organization has certificates; any other organization gets an empty list.
   */
  def findByOrganizationId(organizationId: OrganizationId): UIO[List[Certificate]] =
    ZIO.succeed(if (organizationId == OrganizationId.defaultOrg) config.certificates else Nil)
}

object CertificateRepository {
  val live = ZLayer.fromFunction(new CertificateRepository(_))
}

object KafkaClusterRepository {
  /**
   * None in either field means no restriction on that field.
   */
  final case class ListClustersFilter(organizationId: Option[OrganizationId], clusterIds: Option[Set[ClusterId]])
}

final class AuditLogEventRepository(db: Jdbc) {
  /**
   * Returns events strictly after the given instant, in time order. With no instant the cutoff is
   * one second before the epoch, so events stamped at the epoch are included. Database failures
   * become defects.
   */
  def list(from: Option[Instant]): UIO[List[AuditLogEvent]] =
    db.query(
      "SELECT id, crn, event_type, resource_name, event_time FROM audit_log_events WHERE event_time > ? ORDER BY event_time",
      from.getOrElse(Instant.EPOCH.minusSeconds(1))
    )(rs => AuditLogEvent(rs.getObject(1, classOf[UUID]), rs.getString(2), AuditLogEventType(rs.getString(3)), rs.getString(4), rs.getObject(5, classOf[OffsetDateTime]).toInstant)).orDie

  /**
   * Deletes events strictly older than the instant, so one stamped exactly at it is kept. Database
   * failures become defects.
   */
  def deleteEventsUntil(instant: Instant): UIO[Unit] =
    db.update("DELETE FROM audit_log_events WHERE event_time < ?", instant).unit.orDie
}

object AuditLogEventRepository {
  val live = ZLayer.fromFunction(new AuditLogEventRepository(_))
}
