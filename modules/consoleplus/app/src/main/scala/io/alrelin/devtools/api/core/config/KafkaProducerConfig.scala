/*
 * Holds the producer linger time in milliseconds, five by default.
 */
package io.alrelin.devtools.api.core.config

final case class KafkaProducerConfig(lingerMs: Long)

object KafkaProducerConfig {
  val default: KafkaProducerConfig = KafkaProducerConfig(lingerMs = 5)
}
