/*
 * Periodically copies audit log events from the repository onto a Kafka topic as CloudEvents JSON,
 * and prunes old events from the repository. recurringJob gates everything on an Enterprise
 * license and a present config, then runs a publish loop and an hourly cleanup side by side. Each
 * publish round runs only on the elected leader. It makes sure the topic exists and finds the last
 * published time: from a cached Ref, else by reading the newest record back from the topic, else
 * the epoch. It then publishes newer events and caches the returned time.
 * AuditLogEventPublisherLive resolves the configured cluster and certificates on every call and
 * builds short-lived Kafka clients.
 */
package io.alrelin.console

import io.circe.{Codec, Printer}
import io.circe.parser.decode
import io.circe.syntax.EncoderOps
import io.alrelin.admin.license.{LicenseInvalid, LicenseStatus, LicenseValid}
import io.alrelin.admin.repository.{AuditLogEventRepository, CertificateRepository}
import io.alrelin.admin.service.KafkaClusterService
import io.alrelin.audit.v3.AuditLogEvent
import io.alrelin.config.admin.configs.AuditLogEventPublisherConfig
import io.alrelin.consumer.kafka.{AlrelinConsumerConfig, AlrelinConsumerLive}
import io.alrelin.core.domain.license.LicensePlanName
import io.alrelin.core.domain.organization.OrganizationId
import io.alrelin.devtools.api.common.Constants
import io.alrelin.devtools.api.core.adapters.{KafkaAdminClient, KafkaClientFactory}
import io.alrelin.devtools.api.core.model.TopicConfigs
import io.alrelin.devtools.api.core.model.producer.{Ack, ProducerCompressionType}
import io.alrelin.metadata.indexer.core.service.LeaderElectionService
import org.apache.kafka.clients.producer.ProducerRecord
import org.apache.kafka.common.TopicPartition
import zio.kafka.consumer.{Consumer, Subscription}
import zio.kafka.producer.Producer
import zio.kafka.serde.{Deserializer, Serializer}
import zio.{Chunk, Clock, Ref, Schedule, Scope, UIO, ZIO, ZLayer, durationInt}

import java.nio.charset.StandardCharsets
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.UUID

trait AuditLogEventPublisher {

  /**
   * Returns the greatest timestamp among the events sent, or from unchanged when there was nothing
   * to send, so callers can feed it back in as the next starting point.
   */
  def publish(from: Instant): UIO[Instant]

  def createTopicIfNotExist: UIO[Unit]

  def getLastEventTime: UIO[Option[Instant]]

  def getLastEvent: UIO[Option[AuditLogCloudEvent]]
}

/**
 * CloudEvent format
 */
final case class AuditLogCloudEvent(
  id: UUID,
  source: String,
  specversion: String,
  `type`: String,
  data: AuditLogEvent,
  datacontenttype: String,
  time: Instant
) derives Codec

object AuditLogCloudEvent {
  /**
   * Reuses the audit event's id and timestamp, so getLastEventTime reads back the same instant the
   * event carried; crn becomes source and the event type key becomes type.
   */
  def fromAuditLogEvent(event: AuditLogEvent): AuditLogCloudEvent = AuditLogCloudEvent(
    id = event.id,
    source = event.crn,
    specversion = "1.0",
    `type` = event.eventType.key,
    data = event,
    datacontenttype = "application/json",
    time = event.timestamp
  )
}

object AuditLogEventPublisher {

  /**
   * Everything recurringJob needs: the live layer's inputs minus the config, which recurringJob
   * supplies itself, plus leader election and license status.
   */
  type Env = KafkaClusterService
    with CertificateRepository
    with AuditLogEventRepository
    with KafkaClientFactory
    with LeaderElectionService
    with LicenseStatus

  /**
   * Only gathers the services; it opens no Kafka connection, since the live publisher builds its
   * clients per call.
   */
  val live: ZLayer[
    KafkaClusterService
      with CertificateRepository
      with AuditLogEventRepository
      with KafkaClientFactory
      with AuditLogEventPublisherConfig,
    Nothing,
    AuditLogEventPublisher
  ] = ZLayer.scoped {
    for {
      clusters     <- ZIO.service[KafkaClusterService]
      certificates <- ZIO.service[CertificateRepository]
      events       <- ZIO.service[AuditLogEventRepository]
      factory      <- ZIO.service[KafkaClientFactory]
      config       <- ZIO.service[AuditLogEventPublisherConfig]
    } yield new AuditLogEventPublisherLive(clusters, certificates, events, factory, config)
  }

  def recurringJob(config: Option[AuditLogEventPublisherConfig]): ZIO[AuditLogEventPublisher.Env, Nothing, Unit] = {
    // Supplies the given config to the live layer so that only the shared services remain for Env
    // to provide.
    def layer(cfg: AuditLogEventPublisherConfig) = ZLayer
      .makeSome[
        KafkaClusterService with CertificateRepository with AuditLogEventRepository with KafkaClientFactory,
        AuditLogEventPublisher
      ](
        ZLayer.succeed(cfg),
        AuditLogEventPublisher.live
      )

    // With no audit day limit in the license, or with an invalid license, each hourly pass deletes
    // nothing; with a limit of 30 days, events up to 30 days before now are deleted.
    val cleanAuditLogEvents = (
      for {
        daysOpt <- ZIO.serviceWith[LicenseStatus] {
          case LicenseValid(license)        => license.limits.auditDaysLimit
          case LicenseInvalid(token, error) => None
        }
        now <- Clock.instant
        _ <- ZIO.foreach(daysOpt) { days =>
          ZIO.serviceWithZIO[AuditLogEventRepository](
            _.deleteEventsUntil(now.minus(days.toLong, ChronoUnit.DAYS))
          )
        }
      } yield ()
    ).repeat(Schedule.spaced(1.hour))

    val run = for {
      ref <- Ref.make[Option[Instant]](None)
      // resurrect turns the defects raised by the publisher's orDie calls back into failures so
      // the jittered exponential retry can act on them; after a successful round the next one
      // starts 10 seconds later.
      _ <- publishEvent(ref).resurrect
        .tapError(error => ZIO.logError(s"Failed to publish audit log event: ${error.getMessage}"))
        .retry(Schedule.exponential(1.second).jittered)
        .repeat(Schedule.spaced(10.seconds))
        .ignoreLogged
    } yield ()

    // run two concurrent background processes:
    // - to send audit log event to Kafka
    // - to remove audit-logs in db out of retention period
    val daemon = (run <&> cleanAuditLogEvents).unit

    val enabled = ZIO.serviceWith[LicenseStatus] {
      case LicenseValid(license)        => license.plan == LicensePlanName.Enterprise
      case LicenseInvalid(token, error) => false
    }

    // An invalid or non-Enterprise license logs the disabled message; an enabled license with no
    // config yields Some(None), so nothing runs and nothing is logged.
    ZIO
      .whenZIO(enabled) {
        ZIO.foreach(config) { cfg =>
          ZIO.logInfo(
            s"audit log event publisher enabled, will send event to cluster:${cfg.cluster}, topic:${cfg.topicName}"
          ) *> daemon.provideSome[Env](layer(cfg))
        }
      }
      .someOrElseZIO(ZIO.logInfo("audit log event publisher disabled because of license"))
      .unit
  }

  private def publishEvent(ref: Ref[Option[Instant]]): ZIO[LeaderElectionService with AuditLogEventPublisher, Nothing, Unit] =
    for {
      // Followers do no Kafka work at all, so only the leader instance publishes.
      isLeader  <- ZIO.serviceWithZIO[LeaderElectionService](_.isLeader())
      publisher <- ZIO.service[AuditLogEventPublisher]
      _ <-
        if (isLeader) {
          for {
            _        <- publisher.createTopicIfNotExist
            // The cached time is trusted while leadership lasts; on a fresh start or after losing
            // leadership the time of the newest record on the topic is used, and the epoch when
            // the topic has none, which publishes every listed event.
            lastTime <- ref.get.someOrElseZIO(publisher.getLastEventTime.someOrElse(Instant.EPOCH))
            newTime  <- publisher.publish(from = lastTime)
            _        <- ref.set(Some(newTime))
          } yield ()
        } else {
          // Clearing the cache forces the next leader round to re-read the topic, since another
          // instance may have published in the meantime.
          ref.set(None)
        }
    } yield ()
}

class AuditLogEventPublisherLive(
  clusters: KafkaClusterService,
  certificates: CertificateRepository,
  events: AuditLogEventRepository,
  factory: KafkaClientFactory,
  config: AuditLogEventPublisherConfig
) extends AuditLogEventPublisher {

  /**
   * Compact JSON with null fields omitted, used by publish to serialize record values.
   */
  private val printer: Printer = Printer.noSpaces.copy(dropNullValues = true)

  /**
   * Consume the last message in the audit log cloud event topic
   */
  override def getLastEvent: UIO[Option[AuditLogCloudEvent]] =
    ZIO
      .scoped {
        for {
          // A missing cluster is logged and turned into a defect; the same lookup starts every
          // Kafka call in this class.
          cluster      <- clusters.get(config.cluster, OrganizationId.defaultOrg).logError("Failed to get the configured cluster for audit log event publisher").orDie
          certs        <- certificates.findByOrganizationId(OrganizationId.defaultOrg)
          consumer     <- createConsumer(cluster.toBrokerConnectionParams(certs)).orDie
          partitions   <- consumer.partitionsFor(config.topicName).orDie
          // Begin and end offsets per partition; an end offset equal to the begin offset means the
          // partition holds no readable record.
          beginOffsets <- consumer.beginningOffsets(partitions.map(p => new TopicPartition(p.topic(), p.partition())).toSet)
          offsets      <- consumer.endOffsets(partitions.map(p => new TopicPartition(p.topic(), p.partition())).toSet)
          // find partition where last offset > begin offset
          partitionOffset =
            // Example: begin 0 and end 5 gives partition to 4, the newest record; begin 7 and end
            // 7 is left out. If every partition is empty the map is empty, take(0) ends the stream
            // at once and the result is None.
            offsets
              .filter { case (tp, offset) =>
                beginOffsets.get(tp).exists(_ < offset)
              }
              .map { case (tp, offset) =>
                tp.partition() -> (offset - 1)
              }
              .toMap
          // A value that does not decode as AuditLogCloudEvent fails the stream, which the final
          // orDie turns into a defect.
          event <- consumer
            .plainStream(
              Subscription.topics(config.topicName),
              Deserializer.string,
              Deserializer.string.mapM(str => ZIO.fromEither(decode[AuditLogCloudEvent](str)))
            )
            // only emit the last message, this predicate make sure that the stream ends
            .filter(record => partitionOffset.get(record.partition).exists(_ == record.offset.offset))
            // take as many message as partition number, this will end the stream
            .take(partitionOffset.size.toLong)
            .runCollect
            // get the message with the latest event time
            .map(chunk => chunk.maxByOption(_.value.data.timestamp))
        } yield event.map(_.value)
      }
      .orDie

  private def createConsumer(connectionParams: io.alrelin.devtools.api.common.model.BrokerConnectionParams): ZIO[Scope, Throwable, Consumer] =
    for {
      settings <- KafkaClientFactory.buildConsumerSettings(
        connection = connectionParams,
        consumerConfig = AlrelinConsumerConfig.default,
        clientIdSuffix = s"${Constants.COMMERCIAL_APP_NAME}-auditlog"
      )
      // With the automatic Earliest strategy, reading starts at the oldest record only where the
      // fixed group has no committed offset.
      consumer <- AlrelinConsumerLive
        .makeConsumer(
          settings = settings
            .withGroupId("alrelin-audit-logs")
            .withOffsetRetrieval(Consumer.OffsetRetrieval.Auto(Consumer.AutoOffsetStrategy.Earliest)),
          interceptor = None
        )
        .mapError(error =>
          new RuntimeException(s"Failed to create consumer for ${connectionParams.bootstrapServers}", error.cause)
        )
    } yield consumer

  /**
   *  If the audit log cloud event topic do not exists, create a new one with the config specified in config
   */
  override def createTopicIfNotExist: UIO[Unit] =
    for {
      cluster          <- clusters.get(config.cluster, OrganizationId.defaultOrg).logError("Failed to get the configured cluster for audit log event publisher").orDie
      certs            <- certificates.findByOrganizationId(OrganizationId.defaultOrg)
      connectionParams  = cluster.toBrokerConnectionParams(certs)
      // The admin client is a layer that is built for this call alone and released when the effect
      // ends.
      admin             = factory.makeAdminClient(connectionParams, None)
      _ <- ZIO.serviceWithZIO[KafkaAdminClient] { client =>
        // describeTopicConfig returning None is taken as a missing topic, which is then created
        // with the configured partition count and replication factor and no extra topic settings;
        // an existing topic is left as is, even if its settings differ.
        client.describeTopicConfig(config.topicName).flatMap { opt =>
          opt
            .map(_ => ZIO.unit)
            .getOrElse(
              client
                .createTopic(
                  config.topicName,
                  partition = config.topicConfig.partition,
                  replicationFactor = config.topicConfig.replicationFactor,
                  TopicConfigs.empty
                )
            )
        }
      }.provideLayer(admin)
        .orDie
    } yield ()

  /**
   * Read the audit log events since `from`, convert them to audit cloud events and send them to the kafka broker,
   * returning the latest event time
   */
  override def publish(from: Instant): UIO[Instant] =
    for {
      cluster         <- clusters.get(config.cluster, OrganizationId.defaultOrg).logError("Failed to get the configured cluster for audit log event publisher").orDie
      certs           <- certificates.findByOrganizationId(OrganizationId.defaultOrg)
      connectionParams = cluster.toBrokerConnectionParams(certs)
      // Built as a layer and provided below, so each publish opens a producer for its chunk only,
      // with acks from all replicas, zstd compression and no linger.
      producer = factory.makeZioKafkaProducer(
        connectionParams,
        ProducerCompressionType.Zstd,
        lingerEnable = false,
        Ack.All,
        io.alrelin.devtools.api.core.config.KafkaProducerConfig.default
      )
      eventList <- events.list(Some(from))
      // Example: events stamped 10:00 and 10:05 give 10:05; an empty list returns from.
      lastTime = eventList.map(_.timestamp).maxOption.getOrElse(from)
      records = Chunk.fromIterable(eventList.map { event =>
        // Keying by resource name sends all events of one resource to the same partition, keeping
        // their relative order.
        val record = new ProducerRecord[String, AuditLogCloudEvent](config.topicName, event.resourceName, AuditLogCloudEvent.fromAuditLogEvent(event))
        record
          .headers()
          .add(
            "Content-Type",
            "application/cloudevents+json".getBytes(StandardCharsets.UTF_8)
          )
        record
      })
      // Keys are plain strings and values CloudEvent JSON; the whole chunk is sent in one call and
      // any send failure becomes a defect.
      _ <- ZIO
        .serviceWithZIO[Producer](
          _.produceChunk[Any, String, AuditLogCloudEvent](
            records,
            Serializer.string,
            Serializer.string.contramap[AuditLogCloudEvent](json => printer.print(json.asJson))
          )
        )
        .provideLayer(producer)
        .orDie
    } yield lastTime

  /**
   * Reads the topic back on every call, so each call opens a consumer connection; None when the
   * topic holds no records.
   */
  override def getLastEventTime: UIO[Option[Instant]] =
    for {
      record <- getLastEvent
    } yield record.map(_.time)
}
