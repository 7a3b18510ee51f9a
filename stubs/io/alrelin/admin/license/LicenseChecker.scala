// Stand-in for the licence server, which can't be had here: every licence is refused.
package io.alrelin.admin.license

import io.alrelin.config.input.ConsoleConfig
import zio.*

object LicenseChecker {
  val live: ZLayer[ConsoleConfig, Nothing, LicenseStatus] =
    ZLayer(ZIO.serviceWith[ConsoleConfig](config => LicenseInvalid(config.licenseToken, "refused")))
}
