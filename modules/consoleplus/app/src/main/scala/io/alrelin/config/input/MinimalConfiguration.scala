/*
 * Reads the HTTP port from the CONSOLE_PORT config key and falls back to 8080 when the key is
 * absent.
 */
package io.alrelin.config.input

import io.alrelin.devtools.api.common.types.common.Port
import zio.*

final case class MinimalConfiguration(port: Port)

object MinimalConfiguration {
  val layer: ZLayer[Any, Config.Error, MinimalConfiguration] =
    ZLayer(ZIO.config(Config.int("CONSOLE_PORT").withDefault(8080).map(port => MinimalConfiguration(Port(port)))))
}
