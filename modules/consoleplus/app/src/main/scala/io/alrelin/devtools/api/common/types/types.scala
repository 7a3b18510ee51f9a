/*
 * Small wrapper types for a network port and a Kafka topic name.
 */
package io.alrelin.devtools.api.common.types

object common {
  final case class Port(value: Int)
}

object cluster {
  final case class TopicName(value: String)
}
