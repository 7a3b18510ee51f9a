/*
 * Reports the console build version, taken from generated build info, as a JSON-encodable value.
 */
package io.alrelin.config.input

import io.alrelin.console.BuildInfo
import io.circe.Codec
import sttp.tapir.Schema
import zio.*

final case class Versions(console: String) derives Codec.AsObject, Schema

object Versions {
  val fromEnv: UIO[Versions] = ZIO.succeed(Versions(BuildInfo.version))
}
