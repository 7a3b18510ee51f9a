/*
 * Creates a scoped Kafka consumer, optionally setting one interceptor class name on its settings,
 * and wraps any creation failure in AlrelinConsumerError. The default config turns auto commit
 * off.
 */
package io.alrelin.consumer.kafka

import zio.kafka.consumer.{Consumer, ConsumerSettings}
import zio.*

final case class AlrelinConsumerConfig(properties: Map[String, String])

object AlrelinConsumerConfig {
  val default: AlrelinConsumerConfig = AlrelinConsumerConfig(Map("enable.auto.commit" -> "false"))
}

final case class AlrelinConsumerError(cause: Throwable)

object AlrelinConsumerLive {
  def makeConsumer(settings: ConsumerSettings, interceptor: Option[String]): ZIO[Scope, AlrelinConsumerError, Consumer] =
    Consumer.make(interceptor.fold(settings)(name => settings.withProperties(Map("interceptor.classes" -> name)))).mapError(AlrelinConsumerError(_))
}
