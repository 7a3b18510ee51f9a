/*
 * Turns optional HTTPS settings into an optional SSLContext, loading the PEM certificate and key
 * as identity material.
 */
package io.alrelin.console.configuration

import io.alrelin.config.input.HttpsConfig
import nl.altindag.ssl.SSLFactory
import nl.altindag.ssl.pem.util.PemUtils
import zio.{Task, ZIO}

import javax.net.ssl.SSLContext

object TLSUtils {
  def createSSLContext(httpsConfig: Option[HttpsConfig]): Task[Option[SSLContext]] =
    // Over an Option, foreach yields None without loading anything when HTTPS is absent.
    ZIO.foreach(httpsConfig) { cfg =>
      ZIO
        .attempt(
          PemUtils.loadIdentityMaterial(cfg.cert, cfg.key, cfg.keyPassword.map(pwd => pwd.toCharArray).orNull)
        )
        .mapError(e =>
          new Exception(
            s"""Failed to load PEM identity material from cert "${cfg.cert}" and key "${cfg.key}"""",
            e
          )
        )
        .map(SSLFactory.builder().withIdentityMaterial(_).build().getSslContext)
    }
}
