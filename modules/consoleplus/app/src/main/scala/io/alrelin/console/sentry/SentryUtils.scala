/*
 * Builds and starts error reporting for the console, but only in Production or Staging and only
 * when a DSN is supplied. The returned Option holds the exact options that were applied, or None
 * when nothing was started. The DSN comes from the SENTRY_DSN environment variable through an
 * infallible layer.
 */
package io.alrelin.console.sentry

import io.alrelin.config.{EnableProductMetrics, Environment}
import io.alrelin.console.BuildInfo
import io.alrelin.devtools.app.commons.sentry.FilterOutPGConnectionRefusedErrors
import io.alrelin.libs.primitives.prelude.types.NonEmptyString
import io.alrelin.sentry.*
import io.alrelin.sentry.types.{SampleRate, SentryDsn}
import io.alrelin.sentry.processor.FilterOutKafkaNetworkClientConnectionFailureLogs
import org.apache.kafka.common.errors.{AuthenticationException, TimeoutException}
import zio.config.ConfigErrorOps
import zio.{Task, ZIO, ZLayer}

object SentryUtils {

  /** Initialize Sentry only in production or staging environments and if a DSN is provided. Otherwise, it's no-op.
    */
  def initSentry(
      environment: Environment,
      sentryDsn: Option[SentryDsn],
      enableProductMetrics: EnableProductMetrics
  ): Task[Option[SentryOptions]] = environment match {
    case Environment.Production | Environment.Staging =>
      // With no DSN, this branch logs a warning and returns None, so startup continues without
      // reporting.
      sentryDsn.fold(
        ZIO
          .logWarning("Product metrics are enabled but no Sentry configuration found")
          .as(Option.empty[SentryOptions])
      ) { dsn =>
        // Every trace is sampled, and the release is tagged as console@ followed by the build
        // version.
        val sentryOptions = SentryOptions(
          dsn = dsn,
          tracesSampleRate = Some(SampleRate.allSamples),
          release = NonEmptyString.unsafe("console@" + BuildInfo.version),
          environment = NonEmptyString.unsafe(environment.entryName),
          extraTags = Map.empty,
          ignoredExceptionsForTypes = Set(
            classOf[AuthenticationException],
            classOf[TimeoutException]
          ),
          processors = List(
            new FilterOutKafkaNetworkClientConnectionFailureLogs,
            new FilterOutPGConnectionRefusedErrors
          ),
          enableProductMetrics = enableProductMetrics.value
        )

        // A failure from Sentry.init fails the returned Task.
        Sentry.init(sentryOptions).as(Some(sentryOptions))
      }

    // Other environments skip setup silently, with no warning.
    case _ => ZIO.none
  }

  /**
   * An unset variable yields None. A malformed value is logged at debug level and also becomes
   * None, so the layer can never fail.
   */
  val optionalSentryDsnFromEnv: zio.ULayer[Option[SentryDsn]] = ZLayer
    .fromZIO(zio.ConfigProvider.fromEnv().load(SentryConfig.config("SENTRY_DSN").optional))
    .catchAll(error =>
      ZLayer.fromZIO(ZIO.logDebug(s"Invalid value for SENTRY_DSN: ${error.prettyPrint()}").as(None))
    )
}
