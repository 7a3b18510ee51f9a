/*
 * Wraps a Kafka Admin client in ZIO effects, turning each KafkaFuture into a Task through its
 * completion stage. It reads a topic's config and creates topics. It also gathers topic
 * descriptions, end offsets and the committed offsets of each consumer group.
 */
package io.alrelin.devtools.api.core.adapters

import io.alrelin.devtools.api.common.types.cluster.TopicName
import io.alrelin.devtools.api.core.model.TopicConfigs
import org.apache.kafka.clients.admin.{Admin, Config, NewTopic, OffsetSpec}
import org.apache.kafka.common.config.ConfigResource
import org.apache.kafka.common.errors.UnknownTopicOrPartitionException
import org.apache.kafka.common.{KafkaFuture, TopicPartition}
import zio.kafka.admin.AdminClient.{TopicDescription, TopicPartitionInfo}
import zio.*

import scala.jdk.CollectionConverters.*

final class KafkaAdminClient(admin: Admin) {

  def describeTopicConfig(topic: String): Task[Option[Config]] =
    // Returns the single topic's config. An UnknownTopicOrPartitionException failure becomes None,
    // and other failures propagate.
    future(admin.describeConfigs(List(new ConfigResource(ConfigResource.Type.TOPIC, topic)).asJava).all).map(_.asScala.values.headOption)
      .catchSome { case _: UnknownTopicOrPartitionException => ZIO.none }

  def createTopic(name: String, partition: Int, replicationFactor: Int, configs: TopicConfigs): Task[Unit] =
    // replicationFactor is narrowed to Short because NewTopic takes a short.
    future(admin.createTopics(List(new NewTopic(name, partition, replicationFactor.toShort).configs(configs.values.asJava)).asJava).all).unit

  def describeTopics: Task[Map[TopicName, TopicDescription]] =
    for {
      // Takes two round trips, first the topic names and then their descriptions. Each partition
      // keeps only its replica and in-sync replica counts.
      names        <- future(admin.listTopics().names)
      descriptions <- future(admin.describeTopics(names).allTopicNames)
    } yield descriptions.asScala.map { (name, d) =>
      TopicName(name) -> TopicDescription(name, d.isInternal, d.partitions.asScala.toList.map(p => TopicPartitionInfo(p.partition, p.replicas.size, p.isr.size)))
    }.toMap

  def endOffsets(partitions: Set[TopicPartition]): Task[Map[TopicPartition, Long]] =
    future(admin.listOffsets(partitions.map(_ -> OffsetSpec.latest()).toMap.asJava).all).map(_.asScala.map((tp, info) => tp -> info.offset).toMap)

  /**
   * Lists the groups, then fetches offsets one group at a time. Partitions with a null offset
   * entry are dropped, so a group with none maps to an empty map.
   */
  def consumerGroupOffsets: Task[Map[String, Map[TopicPartition, Long]]] =
    future(admin.listConsumerGroups().all).flatMap(groups =>
      ZIO.foreach(groups.asScala.map(_.groupId).toList)(group =>
        future(admin.listConsumerGroupOffsets(group).partitionsToOffsetAndMetadata)
          .map(offsets => group -> offsets.asScala.collect { case (tp, o) if o != null => tp -> o.offset }.toMap)
      )
    ).map(_.toMap)

  /**
   * f is taken by name, and the stage inside fromCompletionStage is too, so the admin call starts
   * only when the Task runs, and again on each rerun.
   */
  private def future[A](f: => KafkaFuture[A]): Task[A] = ZIO.fromCompletionStage(f.toCompletionStage)
}
