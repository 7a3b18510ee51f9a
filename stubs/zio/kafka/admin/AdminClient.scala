// Stand-in for zio-kafka's admin module (not served here): only the types this project uses.
package zio.kafka.admin

object AdminClient {
  final case class TopicPartitionInfo(partition: Int, replicas: Int, inSyncReplicas: Int)

  final case class TopicDescription(name: String, internal: Boolean, partitions: List[TopicPartitionInfo])
}
