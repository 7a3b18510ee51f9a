// Stand-in for zio-kafka's consumer (not served here): called members only, over kafka-clients.
package zio.kafka.consumer

import org.apache.kafka.clients.consumer.KafkaConsumer
import org.apache.kafka.common.serialization.ByteArrayDeserializer
import org.apache.kafka.common.{PartitionInfo, TopicPartition}
import zio.kafka.serde.Deserializer
import zio.stream.ZStream
import zio.*

import scala.jdk.CollectionConverters.*

final case class ConsumerSettings(properties: Map[String, AnyRef]) {
  def withProperties(more: Map[String, AnyRef]): ConsumerSettings = copy(properties ++ more)

  def withGroupId(groupId: String): ConsumerSettings = withProperties(Map("group.id" -> groupId))

  def withOffsetRetrieval(retrieval: Consumer.OffsetRetrieval.Auto): ConsumerSettings =
    withProperties(Map("auto.offset.reset" -> retrieval.reset.toString.toLowerCase))
}

final case class Subscription(topics: Set[String])

object Subscription {
  def topics(names: String*): Subscription = Subscription(names.toSet)
}

/**
 * Holds only the number, unlike zio-kafka's Offset, which can also commit itself; this stub has no
 * commit at all.
 */
final case class Offset(offset: Long)

final case class CommittableRecord[K, V](key: K, value: V, partition: Int, offset: Offset)

final class Consumer(consumer: KafkaConsumer[Array[Byte], Array[Byte]]) {
  private def blocking[A](f: KafkaConsumer[Array[Byte], Array[Byte]] => A): Task[A] = ZIO.attemptBlocking(f(consumer))

  def partitionsFor(topic: String): Task[List[PartitionInfo]] = blocking(_.partitionsFor(topic).asScala.toList)

  def beginningOffsets(partitions: Set[TopicPartition]): Task[Map[TopicPartition, Long]] = blocking(c => scalaMap(c.beginningOffsets(partitions.asJava)))

  def endOffsets(partitions: Set[TopicPartition]): Task[Map[TopicPartition, Long]] = blocking(c => scalaMap(c.endOffsets(partitions.asJava)))

  private def scalaMap(offsets: java.util.Map[TopicPartition, java.lang.Long]) = offsets.asScala.toMap.map((tp, o) => tp -> o.longValue)

  def plainStream[R, K, V](subscription: Subscription, keys: Deserializer[R, K], values: Deserializer[R, V]): ZStream[R, Throwable, CommittableRecord[K, V]] =
    // Subscribes when the stream starts, then polls forever with a fixed 200 ms timeout, decoding
    // key and value per record; zio-kafka's plainStream also exposes commits and assignment
    // handling, which this stub lacks.
    ZStream.fromZIO(blocking(_.subscribe(subscription.topics.asJava))) *>
      ZStream
        .repeatZIOChunk(blocking(c => Chunk.fromIterable(c.poll(java.time.Duration.ofMillis(200)).asScala)))
        .mapZIO(r => keys.deserialize(r.topic, r.headers, r.key).zipWith(values.deserialize(r.topic, r.headers, r.value))(CommittableRecord(_, _, r.partition, Offset(r.offset))))
}

object Consumer {
  object OffsetRetrieval {
    final case class Auto(reset: AutoOffsetStrategy)
  }

  enum AutoOffsetStrategy {
    case Earliest, Latest
  }

  def make(settings: ConsumerSettings): ZIO[Scope, Throwable, Consumer] =
    ZIO.fromAutoCloseable(ZIO.attemptBlocking(new KafkaConsumer(settings.properties.asJava, new ByteArrayDeserializer, new ByteArrayDeserializer))).map(Consumer(_))
}
