package io.alrelin.console

import eu.timepit.refined.types.string.NonEmptyString
import io.alrelin.admin.api.common.ErrorInfo
import io.alrelin.admin.api.common.SegmentInterceptorService
import io.alrelin.admin.api.common.adapters.AuthenticationChecker
import io.alrelin.admin.api.auth.AuthService
import io.alrelin.admin.license.*
import io.alrelin.admin.repository.*
import io.alrelin.admin.service.*
import io.alrelin.analytics.*
import io.alrelin.config.*
import io.alrelin.config.admin.configs.*
import io.alrelin.config.input.*
import io.alrelin.console.adapters.AuthenticationCheckerLive
import io.alrelin.console.configuration.*
import io.alrelin.console.doc.OpenApiGenerator
import io.alrelin.console.sentry.SentryUtils
import io.alrelin.core.db.Jdbc
import io.alrelin.core.domain.auth.ApiCaller.{Token, User}
import io.alrelin.core.domain.clusters.values.ClusterId
import io.alrelin.core.domain.license.LicensePlanName
import io.alrelin.core.domain.values.Email
import io.alrelin.devtools.api.common.types.common.Port
import io.alrelin.devtools.api.core.adapters.KafkaClientFactory
import io.alrelin.governance.models.kafka.KafkaConnectionService
import io.alrelin.metadata.db.repository.*
import io.alrelin.metadata.indexer.core.service.*
import io.alrelin.metadata.indexer.core.utils.StateCleaner
import io.alrelin.metadata.lag.LookupTable
import io.alrelin.sentry.SentryConfig
import io.alrelin.sentry.types.SentryDsn
import io.github.embeddedkafka.{EmbeddedKafka, EmbeddedKafkaConfig}
import org.apache.kafka.clients.admin.Admin
import org.apache.kafka.clients.consumer.{ConsumerRecord, KafkaConsumer, OffsetAndMetadata}
import org.apache.kafka.common.TopicPartition
import org.apache.kafka.common.serialization.StringDeserializer
import sttp.model.Method
import zio.*
import zio.config.typesafe.TypesafeConfigProvider
import zio.metrics.connectors.prometheus.PrometheusPublisher
import zio.test.*
import zio.test.junit.JUnitRunnableSpec

import java.net.URI
import java.net.http.{HttpClient, HttpRequest, HttpResponse}
import java.nio.file.{Files, Paths}
import java.time.temporal.ChronoUnit.DAYS
import java.util.UUID
import scala.jdk.CollectionConverters.*
import scala.util.Using

class ConsoleSpec extends JUnitRunnableSpec {
  given EmbeddedKafkaConfig = EmbeddedKafkaConfig(kafkaPort = 6001, controllerPort = 6002)

  private val cluster = KafkaCluster(ClusterId("test"), "test", "localhost:6001", schemaRegistryUrl = Some("http://localhost:18081"))
  private val config  = ZLayer(TypesafeConfigProvider.fromHoconFilePath("console.conf").load(ConsoleConfig.config).map(_.copy(clusters = List(cluster))))
  private val kafka   = ZLayer.scoped(ZIO.acquireRelease(ZIO.attemptBlocking(EmbeddedKafka.start()))(k => ZIO.succeed(k.stop(true))).as(ConfigFromSelfInit(List(cluster), Nil)))

  private def sql(statement: String, params: Any*) = ZIO.serviceWithZIO[Jdbc](_.update(statement, params*))

  private def http(path: String, method: HttpRequest.Builder => HttpRequest.Builder = _.GET()) =
    ZIO.fromCompletionStage(HttpClient.newHttpClient().sendAsync(method(HttpRequest.newBuilder(URI.create(path))).build(), HttpResponse.BodyHandlers.ofString()))

  private def eventually[R, A](effect: RIO[R, A])(done: A => Boolean): RIO[R, A] =
    effect.repeat(Schedule.spaced(300.millis) *> Schedule.recurUntil(done))

  private def records(topic: String, max: Int): Task[List[ConsumerRecord[String, String]]] = ZIO.attemptBlocking {
    val settings = Map[String, AnyRef]("bootstrap.servers" -> "localhost:6001", "group.id" -> UUID.randomUUID.toString, "auto.offset.reset" -> "earliest")
    Using.resource(new KafkaConsumer(settings.asJava, new StringDeserializer, new StringDeserializer)) { consumer =>
      consumer.subscribe(List(topic).asJava)
      Iterator.continually(consumer.poll(java.time.Duration.ofSeconds(1)).asScala).take(15).flatten.take(max).toList
    }
  }

  def spec = suite("console")(
    test("Main serves health, readiness, versions and JVM metrics") {
      for {
        main     <- Main.run.provideSomeLayer[Scope](ZLayer.succeed(ZIOAppArgs(Chunk.empty)) >+> Main.bootstrap).fork
        ready    <- eventually(http("http://localhost:8080/health/ready").orElseSucceed(null))(r => r != null && r.statusCode == 200)
        health   <- http("http://localhost:8080/health")
        versions <- http("http://localhost:8080/versions")
        metrics  <- http("http://localhost:8080/metrics")
        _        <- main.interrupt
      } yield assertTrue(
        health.statusCode == 200 && health.body.isEmpty,
        ready.body == "READY",
        versions.body == s"""{"console":"${io.alrelin.console.BuildInfo.version}"}""",
        metrics.body.contains("jvm_memory")
      )
    },
    test("the generator writes the public doc with its general tags first and the internal doc without hidden endpoints") {
      val dir = "modules/consoleplus/app/src/main/resources/"
      for {
        _        <- ZIO.attempt(OpenApiGenerator.main(Array.empty))
        public   <- ZIO.attempt(Files.readString(Paths.get(dir + "public-api-doc.yaml")))
        internal <- ZIO.attempt(Files.readString(Paths.get(dir + "internal-api-doc.yaml")))
      } yield assertTrue(
        "(?m)^- name: (.+)$".r.findAllMatchIn(public).map(_.group(1)).take(6).toList == List("Introduction", "Authentication", "Kinds", "Api Groups", "Versioning", "Conventions"),
        public.contains("x-tagGroups"),
        internal.contains("/health/ready"),
        !internal.contains("/api/license")
      )
    },
    test("a session gives its user, an API token its token and wins over a session; anything else is refused") {
      val (user, id) = (UUID.randomUUID, UUID.randomUUID.toString)
      for {
        _       <- sql("INSERT INTO users VALUES (?, ?)", user, s"$id@example.com")
        _       <- sql("INSERT INTO sessions VALUES (?, ?, now() + interval '1 hour'), (?, ?, now() + interval '1 hour'), (?, ?, now() - interval '1 hour')", s"s$id", user, s"b$id", user, s"x$id", user)
        _       <- sql("INSERT INTO api_tokens VALUES (?, 'ci', ?), (?, 'both', ?)", s"t$id", user, s"b$id", user)
        checker <- ZIO.service[AuthenticationChecker]
        check    = (token: String) => checker.checkApiCaller(NonEmptyString.unsafeFrom(token)).either
        session <- check(s"s$id")
        token   <- check(s"t$id")
        both    <- check(s"b$id")
        expired <- check(s"x$id")
        unknown <- check(s"u$id")
      } yield assertTrue(
        session == Right(User(Email(s"$id@example.com"))),
        token == Right(Token("ci", Some(user))),
        both == Right(Token("both", Some(user))),
        expired == Left(ErrorInfo.Unauthorized("Invalid token.")) && unknown == expired
      )
    },
    test("an analytics event carries the token creator's email and the error's status; none without an email") {
      val (user, id) = (UUID.randomUUID, UUID.randomUUID.toString)
      for {
        _           <- sql("INSERT INTO users VALUES (?, ?)", user, s"$id@example.com")
        interceptor <- ZIO.service[SegmentInterceptorService]
        _           <- interceptor.sendSegmentEvent(Token("ci", Some(user)), ApiClient("curl", None), Left(ErrorInfo.Conflict("taken")), Some(Method.GET), "/a")
        _           <- interceptor.sendSegmentEvent(Token("ci", None), ApiClient("curl", None), Right(()), Some(Method.GET), "/b")
        logs        <- ZTestLogger.logOutput
      } yield assertTrue(logs.map(_.message()).filter(_.contains("api_interacted")) == Chunk(s"analytics event api_interacted: GET /a 409 client=curl email=$id@example.com"))
    },
    test("behind an Enterprise licence the publisher creates the topic and sends each stored event once as a CloudEvent") {
      val ids = List.fill(3)(UUID.randomUUID)
      for {
        _       <- sql("DELETE FROM audit_log_events")
        _       <- ZIO.foreachDiscard(ids)(id => sql("INSERT INTO audit_log_events VALUES (?, 'crn:test', 'topic.created', ?, now())", id, s"r$id"))
        _       <- AuditLogEventPublisher
                     .recurringJob(Some(AuditLogEventPublisherConfig(cluster.id, "audit", TopicConfig(2, 1))))
                     .provideSomeLayer(ZLayer.succeed(LicenseValid(License(LicensePlanName.Enterprise, LicenseLimits(Some(30))))))
                     .fork
        sent    <- records("audit", 3)
        json     = sent.map(r => io.circe.parser.parse(r.value).toOption.get.hcursor)
        _       <- ZIO.sleep(12.seconds)
        again   <- records("audit", 4)
      } yield assertTrue(
        sent.map(_.key).toSet == ids.map(id => s"r$id").toSet,
        sent.forall(r => new String(r.headers.lastHeader("Content-Type").value) == "application/cloudevents+json"),
        json.map(_.get[UUID]("id").toOption.get).toSet == ids.toSet,
        json.forall(c => c.get[String]("source").contains("crn:test") && c.get[String]("type").contains("topic.created") && c.get[String]("specversion").contains("1.0")),
        again.size == 3
      )
    },
    test("events past the licence's audit day limit are deleted") {
      val (old, recent) = (UUID.randomUUID, UUID.randomUUID)
      for {
        now <- Clock.instant
        _   <- sql("INSERT INTO audit_log_events VALUES (?, 'crn', 'e', 'r', ?), (?, 'crn', 'e', 'r', ?)", old, now.minus(31, DAYS), recent, now.minus(29, DAYS))
        _   <- AuditLogEventPublisher
                 .recurringJob(Some(AuditLogEventPublisherConfig(ClusterId("unknown"), "audit", TopicConfig(1, 1))))
                 .provideSomeLayer(ZLayer.succeed(LicenseValid(License(LicensePlanName.Enterprise, LicenseLimits(Some(30))))))
                 .fork
        ids <- eventually(ZIO.serviceWithZIO[AuditLogEventRepository](_.list(None)).map(_.map(_.id)))(!_.contains(old))
      } yield assertTrue(ids.contains(recent))
    },
    test("without a valid Enterprise licence the publisher does not start") {
      for {
        _    <- AuditLogEventPublisher.recurringJob(Some(AuditLogEventPublisherConfig(cluster.id, "audit", TopicConfig(1, 1)))).provideSomeLayer(ZLayer.succeed(LicenseInvalid(None, "refused")))
        logs <- ZTestLogger.logOutput
      } yield assertTrue(logs.exists(_.message() == "audit log event publisher disabled because of license"))
    },
    test("scheduleTask indexes topics, subjects and runs, and exports consumer lag and monitoring counts") {
      for {
        _        <- ZIO.attemptBlocking {
                      EmbeddedKafka.createCustomTopic("orders", partitions = 2)
                      List("a", "b", "c").foreach(EmbeddedKafka.publishStringMessageToKafka("payments", _))
                      Using.resource(Admin.create(Map[String, AnyRef]("bootstrap.servers" -> "localhost:6001").asJava))(_.alterConsumerGroupOffsets("billing", Map(TopicPartition("payments", 0) -> OffsetAndMetadata(1)).asJava).all.get)
                    }
        _        <- ZIO.acquireRelease(ZIO.attempt(schemaregistry.SchemaRegistryStub.start(18081)))(server => ZIO.succeed(server.stop(0)))
        _        <- ZIO.foreachDiscard(List("orders-value", "payments-value"))(s => http(s"http://localhost:18081/subjects/$s/versions", _.POST(HttpRequest.BodyPublishers.ofString("{}"))))
        _        <- IndexerTask.scheduleTask.fork
        runs     <- eventually(ZIO.serviceWithZIO[Jdbc](_.query("SELECT task FROM indexes WHERE cluster_id = 'test' ORDER BY task")(_.getString(1))))(_.size == 3)
        topics   <- ZIO.serviceWithZIO[MetadataRepository](_.topics(cluster.id))
        subjects <- ZIO.serviceWithZIO[Jdbc](_.query("SELECT subject FROM schema_subjects WHERE cluster_id = 'test' ORDER BY subject")(_.getString(1)))
        counts   <- eventually(ZIO.serviceWithZIO[PrometheusMetricRepository](_.find(cluster.id)))(_.nonEmpty)
        metrics  <- eventually(ZIO.serviceWithZIO[PrometheusPublisher](_.get))(_.contains("billing"))
      } yield assertTrue(
        runs == List("connect", "metadata", "schema-registry"),
        topics.filter(_.name != "audit") == List(TopicMetadata("orders", 2, 1), TopicMetadata("payments", 1, 1)),
        subjects == List("orders-value", "payments-value"),
        counts("under_replicated_partitions") == 0,
        metrics.linesIterator.exists(l => l.startsWith("kafka_consumergroup_group_lag{") && l.contains("payments") && l.endsWith(" 2.0"))
      )
    },
    test("the cleaner drops the state and index rows of clusters that are gone") {
      for {
        _     <- sql("INSERT INTO indexes VALUES ('gone', 'metadata', now()) ON CONFLICT DO NOTHING")
        state <- Ref.make(Map(ClusterId("gone") -> 1, cluster.id -> 2))
        _     <- StateCleaner.cleanState(state, Set(cluster.id))
        _     <- ZIO.serviceWithZIO[IndexRepository](StateCleaner.cleanDatabase(_, Set(cluster.id)))
        left  <- state.get
        ids   <- ZIO.serviceWithZIO[IndexRepository](_.clusterIds)
      } yield assertTrue(left.keySet == Set(cluster.id), !ids.contains(ClusterId("gone")))
    },
    test("the lookup table interpolates the time lag between samples and keeps the newest ones") {
      val tp    = TopicPartition("t", 0)
      val table = LookupTable.empty.add(Map(tp -> 10L), 1000, 2).add(Map(tp -> 20L), 2000, 2).add(Map(tp -> 30L), 3000, 2)
      assertTrue(table.samples(tp).size == 2, table.timeLag(tp, 25, 4000) == 1500, table.timeLag(tp, 5, 4000) == 2000, table.timeLag(tp, 30, 4000) == 0)
    },
    test("start-up configuration: indexer mapping, public key, TLS and Sentry branches") {
      val dsn = Some(SentryDsn("http://key@localhost:9/1"))
      for {
        input   <- ZIO.service[ConsoleConfig]
        indexer  = IndexerConfiguration.fromInputConfig(input.copy(monitoring = None))
        badKey  <- DevtoolsConfiguration.layer.build.provideSome[Scope](ZLayer.succeed(input.copy(signPubKey = "broken")), ZLayer.succeed(ConfigFromSelfInit(Nil, Nil)), ZLayer.succeed(MinimalConfiguration(Port(1)))).exit
        noTls   <- TLSUtils.createSSLContext(None)
        missing <- TLSUtils.createSSLContext(Some(HttpsConfig(Paths.get("c.pem"), Paths.get("k.pem"), None))).flip
        dev     <- SentryUtils.initSentry(Environment.Development, dsn, EnableProductMetrics(false))
        noDsn   <- SentryUtils.initSentry(Environment.Production, None, EnableProductMetrics(false))
        prod    <- SentryUtils.initSentry(Environment.Production, dsn, EnableProductMetrics(false))
        invalid <- ConfigProvider.fromMap(Map("SENTRY_DSN" -> "not a dsn")).load(SentryConfig.config("SENTRY_DSN")).exit
      } yield assertTrue(
        indexer.metadataIndexing.frequency == 30.seconds && indexer.metadataIndexing.timeout == 20.seconds,
        !indexer.lagExporterTask.enabled && !indexer.monitoringTask.enabled,
        badKey.isFailure,
        noTls.isEmpty,
        missing.getMessage.contains("\"c.pem\"") && missing.getMessage.contains("\"k.pem\""),
        dev.isEmpty && noDsn.isEmpty && prod.exists(_.release.value == s"console@${io.alrelin.console.BuildInfo.version}"),
        invalid.isFailure
      )
    }
  ).provideSomeShared[Scope](
    kafka,
    config,
    IndexerConfiguration.allLayers,
    Jdbc.live,
    SessionValueRepository.live,
    AuditLogEventRepository.live,
    CertificateRepository.live,
    MetadataRepository.live,
    SchemaMetadataRepository.live,
    ConnectMetadataRepository.live,
    IndexRepository.live,
    PrometheusMetricRepository.live,
    AuthService.live,
    TokenService.live,
    UserService.live,
    AuthenticationCheckerLive.layer,
    SegmentService.live,
    SegmentInterceptorServiceLive.layer,
    KafkaClusterService.live,
    KafkaClientFactory.live,
    KafkaConnectionService.live,
    LeaderElectionService.live,
    SelfServeIndexerService.live,
    PrometheusPublisher.layer
  ) @@ TestAspect.sequential @@ TestAspect.withLiveClock @@ TestAspect.timeout(5.minutes)
}
