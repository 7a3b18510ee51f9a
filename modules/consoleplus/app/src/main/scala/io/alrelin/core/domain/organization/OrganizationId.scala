/*
 * Wraps an organization UUID. defaultOrg is the fixed id that the cluster and certificate lookups
 * compare against.
 */
package io.alrelin.core.domain.organization

import java.util.UUID

final case class OrganizationId(value: UUID)

object OrganizationId {
  val defaultOrg: OrganizationId = OrganizationId(new UUID(0L, 0L))
}
