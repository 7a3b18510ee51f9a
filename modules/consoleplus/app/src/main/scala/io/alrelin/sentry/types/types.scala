/*
 * Wraps a Sentry sample rate, with 1.0 as allSamples, and a DSN.
 */
package io.alrelin.sentry.types

final case class SampleRate(value: Double)

object SampleRate {
  val allSamples: SampleRate = SampleRate(1.0)
}

final case class SentryDsn(value: String)
