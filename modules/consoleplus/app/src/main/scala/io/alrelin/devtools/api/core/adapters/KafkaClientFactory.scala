/*
 * Builds Kafka clients from broker connection parameters: an admin client wrapped as
 * KafkaAdminClient, a zio-kafka producer, and consumer settings. Each client starts from the
 * connection's own properties plus bootstrap.servers, and each builder adds its own keys on top.
 * The admin client and the producer come back as scoped layers, so each one closes when the scope
 * that built its layer ends.
 */
package io.alrelin.devtools.api.core.adapters

import io.alrelin.consumer.kafka.AlrelinConsumerConfig
import io.alrelin.devtools.api.common.model.BrokerConnectionParams
import io.alrelin.devtools.api.core.config.KafkaProducerConfig
import io.alrelin.devtools.api.core.model.producer.{Ack, ProducerCompressionType}
import org.apache.kafka.clients.admin.Admin
import zio.kafka.consumer.ConsumerSettings
import zio.kafka.producer.Producer
import zio.*

import scala.jdk.CollectionConverters.*

final class KafkaClientFactory {
  /**
   * The optional timeout becomes default.api.timeout.ms in milliseconds, and with None the key is
   * left out; Admin.create runs on the blocking pool.
   */
  def makeAdminClient(params: BrokerConnectionParams, timeout: Option[Duration]): TaskLayer[KafkaAdminClient] =
    ZLayer.scoped(
      ZIO
        .fromAutoCloseable(ZIO.attemptBlocking(Admin.create((KafkaClientFactory.properties(params) ++ timeout.map("default.api.timeout.ms" -> _.toMillis.toString)).asJava)))
        .map(KafkaAdminClient(_))
    )

  def makeZioKafkaProducer(params: BrokerConnectionParams, compression: ProducerCompressionType, lingerEnable: Boolean, ack: Ack, config: KafkaProducerConfig): TaskLayer[Producer] =
    ZLayer.scoped(Producer.make(KafkaClientFactory.properties(params) ++ Map(
      "compression.type" -> compression.value,
      "acks"             -> ack.value,
      "linger.ms"        -> (if (lingerEnable) config.lingerMs else 0L).toString
    )))
}

object KafkaClientFactory {
  val live = ZLayer.succeed(new KafkaClientFactory)

  private def properties(params: BrokerConnectionParams): Map[String, AnyRef] = params.properties + ("bootstrap.servers" -> params.bootstrapServers)

  def buildConsumerSettings(connection: BrokerConnectionParams, consumerConfig: AlrelinConsumerConfig, clientIdSuffix: String): UIO[ConsumerSettings] =
    // Later maps win on equal keys, so consumerConfig properties override the connection's, and
    // client.id, alrelin- plus the suffix, overrides both.
    ZIO.succeed(ConsumerSettings(properties(connection) ++ consumerConfig.properties + ("client.id" -> s"alrelin-$clientIdSuffix")))
}
