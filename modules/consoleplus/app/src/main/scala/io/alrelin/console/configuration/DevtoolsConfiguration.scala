/*
 * Builds the devtools settings (port and product-metrics switch) as a ZIO layer. The layer reads
 * ConsoleConfig and MinimalConfiguration from the environment, parses the signing public key and
 * hands everything to fromInputConfig.
 */
package io.alrelin.console.configuration

import io.alrelin.config.input.{ConsoleConfig, MinimalConfiguration}
import io.alrelin.config.utils.PEMUtils
import io.alrelin.config.EnableProductMetrics
import io.alrelin.devtools.api.common.types.common.Port
import io.alrelin.config.admin.configs.ConfigFromSelfInit
import zio.{ZIO, ZLayer}

import java.security.interfaces.RSAPublicKey

final case class DevtoolsConfiguration(
    port: Port,
    enableProductMetrics: EnableProductMetrics
)

object DevtoolsConfiguration {

  /**
   * The metrics switch comes from the console config; the port is used as passed in.
   */
  def fromInputConfig(consoleConfig: ConsoleConfig, port: Port, rsaPublicKey: RSAPublicKey): DevtoolsConfiguration = {
    DevtoolsConfiguration(
      enableProductMetrics = EnableProductMetrics(consoleConfig.enableProductMetrics),
      port = port,
    )
  }

  val layer: ZLayer[ConsoleConfig with ConfigFromSelfInit with MinimalConfiguration, Throwable, DevtoolsConfiguration] =
    ZLayer.fromZIO(for {
      consoleConfig        <- ZIO.service[ConsoleConfig]
      minimalConfiguration <- ZIO.service[MinimalConfiguration]
      // A key-parsing exception becomes a layer failure, so the layer is not built from a bad PEM
      // key.
      rsaPublicKey         <- ZIO.attempt(PEMUtils.getPublicKey(consoleConfig.signPubKey))
    } yield DevtoolsConfiguration.fromInputConfig(consoleConfig, minimalConfiguration.port, rsaPublicKey))
}
