// Stand-in for zio-kafka's producer (not served here): called members only, over kafka-clients.
package zio.kafka.producer

import org.apache.kafka.clients.producer.{KafkaProducer, ProducerRecord, RecordMetadata}
import org.apache.kafka.common.serialization.ByteArraySerializer
import zio.kafka.serde.Serializer
import zio.*

import scala.jdk.CollectionConverters.*

final class Producer(producer: KafkaProducer[Array[Byte], Array[Byte]]) {
  def produceChunk[R, K, V](records: Chunk[ProducerRecord[K, V]], keys: Serializer[R, K], values: Serializer[R, V]): RIO[R, Chunk[RecordMetadata]] =
    ZIO
      .foreach(records)(r => keys.serialize(r.topic, r.headers, r.key).zipWith(values.serialize(r.topic, r.headers, r.value))(new ProducerRecord(r.topic, r.partition, r.timestamp, _, _, r.headers)))
      .flatMap(serialized => ZIO.attemptBlocking(serialized.map(producer.send).map(_.get)))
}

object Producer {
  /**
   * Takes a raw property map, unlike zio-kafka's make, which takes ProducerSettings.
   */
  def make(properties: Map[String, AnyRef]): ZIO[Scope, Throwable, Producer] =
    ZIO.fromAutoCloseable(ZIO.attemptBlocking(new KafkaProducer(properties.asJava, new ByteArraySerializer, new ByteArraySerializer))).map(Producer(_))
}
