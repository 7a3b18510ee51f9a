/*
 * Starts the Sentry client from SentryOptions and reads a Sentry DSN from configuration. init
 * copies each option onto the SDK options, enables the client from enableProductMetrics and sets
 * the traces sample rate only when one is given. It then logs the environment.
 */
package io.alrelin.sentry

import io.alrelin.libs.primitives.prelude.types.NonEmptyString
import io.alrelin.sentry.types.{SampleRate, SentryDsn}
import io.sentry.EventProcessor
import zio.*

import java.net.URI
import scala.util.Try

final case class SentryOptions(
    dsn: SentryDsn,
    tracesSampleRate: Option[SampleRate],
    release: NonEmptyString,
    environment: NonEmptyString,
    extraTags: Map[String, String],
    ignoredExceptionsForTypes: Set[Class[? <: Throwable]],
    processors: List[EventProcessor],
    enableProductMetrics: Boolean
)

object Sentry {
  def init(options: SentryOptions): Task[Unit] =
    ZIO.attempt(io.sentry.Sentry.init { (o: io.sentry.SentryOptions) =>
      o.setDsn(options.dsn.value)
      o.setEnabled(options.enableProductMetrics)
      options.tracesSampleRate.foreach(rate => o.setTracesSampleRate(rate.value))
      o.setRelease(options.release.value)
      o.setEnvironment(options.environment.value)
      options.extraTags.foreach((key, value) => o.setTag(key, value))
      options.ignoredExceptionsForTypes.foreach(o.addIgnoredExceptionForType)
      options.processors.foreach(o.addEventProcessor)
    }) *> ZIO.logInfo(s"Sentry started for ${options.environment.value}")
}

object SentryConfig {
  def config(name: String): Config[SentryDsn] =
    Config.string(name).mapOrFail(value =>
      Try(URI(value)).toOption
        .filter(uri => uri.getScheme.startsWith("http") && uri.getUserInfo != null && uri.getHost != null && uri.getPath.length > 1)
        .toRight(Config.Error.InvalidData(message = s"Invalid Sentry DSN: $value"))
        .map(_ => SentryDsn(value))
    )
}
