/*
 * Shared configuration types. Environment is read from a config string that must equal a case name
 * in lower case.
 */
package io.alrelin.config

import zio.Config
import zio.config.magnolia.DeriveConfig

final case class FeatureFlags()

object FeatureFlags {
  val All: FeatureFlags = FeatureFlags()
}

final case class EnableProductMetrics(value: Boolean)

enum Environment {
  case Production, Staging, Development

  def entryName: String = toString.toLowerCase
}

object Environment {
  given DeriveConfig[Environment] =
    // "staging" maps to Staging, while "Staging" or "prod" fails with InvalidData.
    DeriveConfig[String].mapOrFail(name => values.find(_.entryName == name).toRight(Config.Error.InvalidData(message = s"Unknown environment $name")))
}
