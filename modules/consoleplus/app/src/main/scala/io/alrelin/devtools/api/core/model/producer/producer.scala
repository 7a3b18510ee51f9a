/*
 * Maps producer acks and compression choices to their Kafka config strings.
 */
package io.alrelin.devtools.api.core.model.producer

enum Ack(val value: String) {
  case All extends Ack("all")
}

enum ProducerCompressionType(val value: String) {
  case Zstd extends ProducerCompressionType("zstd")
}
