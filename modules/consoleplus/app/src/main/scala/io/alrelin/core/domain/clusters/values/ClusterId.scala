/*
 * Wraps a cluster identifier and lets config read it from a plain string.
 */
package io.alrelin.core.domain.clusters.values

import zio.config.magnolia.DeriveConfig

final case class ClusterId(value: String)

object ClusterId {
  given DeriveConfig[ClusterId] = DeriveConfig[String].map(ClusterId(_))
}
