/*
 * Keeps recent end-offset samples with their times for each partition and estimates how long ago a
 * committed offset was the end offset.
 */
package io.alrelin.metadata.lag

import io.alrelin.metadata.lag.LookupTable.Sample
import org.apache.kafka.common.TopicPartition

final case class LookupTable(samples: Map[TopicPartition, Vector[Sample]]) {

  def add(endOffsets: Map[TopicPartition, Long], time: Long, size: Int): LookupTable =
    // Partitions absent from endOffsets drop out of the new table.
    LookupTable(endOffsets.map((tp, offset) => tp -> (samples.getOrElse(tp, Vector.empty) :+ Sample(offset, time)).takeRight(size)))

  def timeLag(tp: TopicPartition, offset: Long, now: Long): Long = {
    val s = samples.getOrElse(tp, Vector.empty)
    s.indexWhere(_.offset > offset) match {
      case -1 => 0L
      case 0  => now - s(0).time
      case i  =>
        val (a, b) = (s(i - 1), s(i))
        // Interpolates between the samples around the offset. With (20, 2000) and (30, 3000),
        // offset 25 maps to 2500, so at now 4000 the lag is 1500. An offset below every sample
        // uses the oldest time, and one at or past every sample gives 0.
        now - (a.time + (offset - a.offset) * (b.time - a.time) / (b.offset - a.offset))
    }
  }
}

object LookupTable {
  final case class Sample(offset: Long, time: Long)

  final case class MemoryTableConfig(size: Int)

  val empty: LookupTable = LookupTable(Map.empty)
}
