/*
 * JSON-encodable audit log records, each with an id, crn, event type key, resource name and
 * timestamp.
 */
package io.alrelin.audit.v3

import io.circe.Codec

import java.time.Instant
import java.util.UUID

final case class AuditLogEventType(key: String) derives Codec.AsObject

final case class AuditLogEvent(id: UUID, crn: String, eventType: AuditLogEventType, resourceName: String, timestamp: Instant) derives Codec.AsObject
