// Stand-in for zio-kafka's serde module (not served here): called members only.
package zio.kafka.serde

import org.apache.kafka.common.header.Headers
import zio.*

import java.nio.charset.StandardCharsets.UTF_8

trait Deserializer[-R, +T] {
  def deserialize(topic: String, headers: Headers, data: Array[Byte]): RIO[R, T]

  def mapM[R1 <: R, U](f: T => RIO[R1, U]): Deserializer[R1, U] =
    (topic, headers, data) => deserialize(topic, headers, data).flatMap(f)
}

object Deserializer {
  /**
   * A null payload dies with a NullPointerException here, whereas zio-kafka's string deserializer
   * gives null.
   */
  val string: Deserializer[Any, String] = (_, _, data) => ZIO.succeed(new String(data, UTF_8))
}

trait Serializer[-R, -T] {
  def serialize(topic: String, headers: Headers, value: T): RIO[R, Array[Byte]]

  def contramap[U](f: U => T): Serializer[R, U] = (topic, headers, value) => serialize(topic, headers, f(value))
}

object Serializer {
  val string: Serializer[Any, String] = (_, _, value) => ZIO.succeed(value.getBytes(UTF_8))
}
