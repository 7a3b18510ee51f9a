// Stand-in for zio-kafka's admin module (not served here): used types only.
package zio.kafka.admin

object AdminClient {
  final case class TopicPartitionInfo(partition: Int, replicas: Int, inSyncReplicas: Int)

  final case class TopicDescription(name: String, internal: Boolean, partitions: List[TopicPartitionInfo])
}
