/*
 * Runs end-to-end tests of the console against an embedded Kafka on localhost:6001, the database
 * behind Jdbc and the Main services, all shared through one layer. The tests cover the HTTP
 * server, OpenAPI generation, authentication and analytics, audit publishing and retention,
 * indexing with lag and monitoring, cleanup, lookup-table maths and start-up configuration. They
 * run one after another with the live clock because they share tables, topics and ports. Later
 * tests also rely on what earlier ones leave behind, such as the audit topic.
 */
package io.alrelin.console

import eu.timepit.refined.types.string.NonEmptyString
import io.alrelin.admin.api.common.*
import io.alrelin.admin.api.common.adapters.AuthenticationChecker
import io.alrelin.admin.license.*
import io.alrelin.admin.repository.AuditLogEventRepository
import io.alrelin.admin.service.KafkaCluster
import io.alrelin.analytics.ApiClient
import io.alrelin.config.*
import io.alrelin.config.admin.configs.*
import io.alrelin.config.input.*
import io.alrelin.console.configuration.*
import io.alrelin.core.db.Jdbc
import io.alrelin.core.domain.auth.ApiCaller.*
import io.alrelin.core.domain.clusters.values.ClusterId
import io.alrelin.core.domain.license.LicensePlanName.Enterprise
import io.alrelin.core.domain.values.Email
import io.alrelin.devtools.api.common.types.common.Port
import io.alrelin.metadata.db.repository.*
import io.alrelin.metadata.indexer.core.utils.StateCleaner
import io.alrelin.metadata.lag.LookupTable
import io.github.embeddedkafka.EmbeddedKafka
import org.apache.kafka.clients.admin.Admin
import org.apache.kafka.clients.consumer.*
import org.apache.kafka.common.TopicPartition
import org.apache.kafka.common.serialization.StringDeserializer
import sttp.model.Method
import zio.*
import zio.config.typesafe.TypesafeConfigProvider
import zio.metrics.connectors.prometheus.PrometheusPublisher
import zio.test.*

import java.net.URI
import java.net.http.{HttpClient, HttpRequest, HttpResponse}
import java.nio.file.{Files, Paths}
import java.time.temporal.ChronoUnit.DAYS
import java.util.UUID
import scala.jdk.CollectionConverters.*
import scala.util.Using

class ConsoleTest extends junit.JUnitRunnableSpec {
  private val cluster = KafkaCluster(ClusterId("test"), "test", "localhost:6001", schemaRegistryUrl = Some("http://localhost:18081"))
  /**
   * The broker starts before the configuration loads and stops when the shared layer is released.
   * The loaded console.conf has its cluster list replaced by the test cluster.
   */
  private val config = ZLayer.scoped(
    ZIO.acquireRelease(ZIO.attemptBlocking(EmbeddedKafka.start()))(k => ZIO.succeed(k.stop(true))) *>
      TypesafeConfigProvider.fromHoconFilePath("console.conf").load(ConsoleConfig.config).map(_.copy(clusters = List(cluster)))
  )
  /**
   * With this licence, the retention test expects an event 31 days old to be deleted and one 29
   * days old to be kept.
   */
  private val enterprise = ZLayer.succeed(LicenseValid(License(Enterprise, LicenseLimits(Some(30)))))

  private def sql(statement: String, params: Any*) = ZIO.serviceWithZIO[Jdbc](_.update(statement, params*))

  /**
   * Returns the first column of every row as a string.
   */
  private def query(statement: String) = ZIO.serviceWithZIO[Jdbc](_.query(statement)(_.getString(1)))

  private def http(path: String, method: HttpRequest.Builder => HttpRequest.Builder = _.GET()) =
    // Uses a new HttpClient per call; method defaults to GET and can add headers or switch to
    // POST.
    ZIO.fromCompletionStage(HttpClient.newHttpClient().sendAsync(method(HttpRequest.newBuilder(URI.create(path))).build(), HttpResponse.BodyHandlers.ofString()))

  /**
   * Re-runs effect every 300 ms until done holds and returns that value; only the suite timeout
   * bounds the wait.
   */
  private def eventually[R, A](effect: RIO[R, A])(done: A => Boolean) = effect.repeat(Schedule.spaced(300.millis) *> Schedule.recurUntil(done))

  private def records(topic: String, max: Int) = ZIO.attemptBlocking {
    // The group id is topic plus max, so records("audit", 3) and records("audit", 4) each read
    // from the earliest offset without sharing commits.
    val settings = Map[String, AnyRef]("bootstrap.servers" -> "localhost:6001", "group.id" -> s"$topic$max", "auto.offset.reset" -> "earliest")
    Using.resource(KafkaConsumer(settings.asJava, StringDeserializer(), StringDeserializer())) { consumer =>
      consumer.subscribe(List(topic).asJava)
      // Polls at most 15 times, one second each, and keeps the first max records, so asking for
      // more records than exist returns whatever arrived.
      Iterator.continually(consumer.poll(java.time.Duration.ofSeconds(1)).asScala).take(15).flatten.take(max).toList
    }
  }

  def spec = suite("console")(
    test("Main serves health, readiness, versions and metrics, and refuses an empty bearer") {
      for {
        // Main runs forked with empty arguments, and the test waits until /health/ready answers
        // 200.
        main <- Main.run.provideSomeLayer[Scope](ZLayer.succeed(ZIOAppArgs(Chunk.empty)) >+> Main.bootstrap).fork
        ready <- eventually(http("http://localhost:8080/health/ready").option)(_.exists(_.statusCode == 200))
        health <- http("http://localhost:8080/health")
        versions <- http("http://localhost:8080/versions")
        metrics <- http("http://localhost:8080/metrics")
        denied <- http("http://localhost:8080/public/console/v2/clusters", _.header("Authorization", "Bearer "))
        _ <- main.interrupt
      } yield assertTrue(
        health.statusCode == 200 && health.body.isEmpty,
        ready.get.body == "READY",
        versions.body == s"""{"console":"${io.alrelin.console.BuildInfo.version}"}""",
        metrics.body.contains("jvm_memory"),
        denied.body.contains("Invalid token.")
      )
    },
    test("the OpenAPI generator") {
      val read = (name: String) => ZIO.attempt(Files.readString(Paths.get(s"modules/consoleplus/app/src/main/resources/$name-api-doc.yaml")))
      for {
        // The generator writes the public and internal API docs that the assertions read back.
        _ <- ZIO.attempt(doc.OpenApiGenerator.main(Array.empty))
        public <- read("public")
        internal <- read("internal")
      } yield assertTrue(
        "(?m)^- name: (.+)$".r.findAllMatchIn(public).map(_.group(1)).take(6).toList == List("Introduction", "Authentication", "Kinds", "Api Groups", "Versioning", "Conventions"),
        internal.contains("/health/ready") && !internal.contains("/api/license")
      )
    },
    test("authentication and analytics events") {
      val (user, id) = (UUID.randomUUID, UUID.randomUUID.toString)
      for {
        _ <- sql("INSERT INTO users VALUES (?, ?)", user, s"$id@x")
        // Sessions s and b expire in an hour and x expires now. Token t is named ci and owned by
        // the user, and token b is named both with no owner. The random id suffix keeps rows
        // distinct.
        _ <- sql("INSERT INTO sessions VALUES (?, ?, now() + interval '1 hour'), (?, ?, now() + interval '1 hour'), (?, ?, now())", s"s$id", user, s"b$id", user, s"x$id", user)
        _ <- sql("INSERT INTO api_tokens VALUES (?, 'ci', ?), (?, 'both', NULL)", s"t$id", user, s"b$id")
        check <- ZIO.serviceWith[AuthenticationChecker](c => (token: String) => c.checkApiCaller(NonEmptyString.unsafeFrom(token + id)).either)
        // Expected results: s gives the user, t and b give tokens, so for b the token is chosen
        // over the session, and x and u are refused.
        callers <- ZIO.foreach(List("s", "t", "b", "x", "u"))(check)
        interceptor <- ZIO.service[SegmentInterceptorService]
        _ <- interceptor.sendSegmentEvent(Token("ci", Some(user)), ApiClient("curl"), Left(ErrorInfo.Conflict("taken")), Some(Method.GET), "/a")
        _ <- interceptor.sendSegmentEvent(Token("ci", None), ApiClient("curl"), Right(()), Some(Method.GET), "/b")
        // Only the event from the token with a user is expected in the log, with status 409 and
        // the user's email.
        logs <- ZTestLogger.logOutput
      } yield assertTrue(
        callers == List(Right(User(Email(s"$id@x"))), Right(Token("ci", Some(user))), Right(Token("both", None))) ++ List.fill(2)(Left(ErrorInfo.Unauthorized("Invalid token."))),
        logs.map(_.message()).filter(_.contains("api_interacted")) == Chunk(s"analytics event api_interacted: GET /a 409 client=curl email=$id@x")
      )
    },
    test("audit events are published once as CloudEvents") {
      val ids = List.fill(3)(UUID.randomUUID)
      for {
        _ <- sql("DELETE FROM audit_log_events")
        _ <- ZIO.foreachDiscard(ids)(id => sql("INSERT INTO audit_log_events VALUES (?, 'crn:a', 'topic.created', ?, now())", id, s"r$id"))
        _ <- AuditLogEventPublisher.recurringJob(Some(AuditLogEventPublisherConfig(cluster.id, "audit", TopicConfig(2, 1)))).provideSomeLayer(enterprise).fork
        sent <- records("audit", 3)
        // After 11 seconds, a read of up to four records must still find three, which shows the
        // events were not published again.
        _ <- ZIO.sleep(11.seconds)
        again <- records("audit", 4)
      } yield assertTrue(
        sent.map(_.key).toSet == ids.map(id => s"r$id").toSet && again.size == 3,
        sent.forall(r => new String(r.headers.lastHeader("Content-Type").value) == "application/cloudevents+json"),
        sent.forall(r => List(s""""id":"${r.key.tail}"""", """"source":"crn:a"""", """"specversion":"1.0"""", """"type":"topic.created"""").forall(r.value.contains))
      )
    },
    test("audit retention and licence gate") {
      val (old, recent) = (UUID.randomUUID, UUID.randomUUID)
      val job           = AuditLogEventPublisher.recurringJob(Some(AuditLogEventPublisherConfig(ClusterId("unknown"), "audit", TopicConfig(1, 1))))
      for {
        now <- Clock.instant
        _ <- sql("INSERT INTO audit_log_events VALUES (?, 'c', 'e', 'r', ?), (?, 'c', 'e', 'r', ?)", old, now.minus(31, DAYS), recent, now.minus(29, DAYS))
        // Without the enterprise layer the job only logs that the licence disables it; with that
        // layer, the forked job is expected to delete the old event.
        _ <- job
        logs <- ZTestLogger.logOutput
        _ <- job.provideSomeLayer(enterprise).fork
        ids <- eventually(ZIO.serviceWithZIO[AuditLogEventRepository](_.list(None)).map(_.map(_.id)))(!_.contains(old))
      } yield assertTrue(ids.contains(recent), logs.exists(_.message() == "audit log event publisher disabled because of license"))
    },
    test("indexing, lag and monitoring") {
      for {
        _ <- ZIO.attemptBlocking {
          EmbeddedKafka.createCustomTopic("orders", partitions = 2)
          List("a", "b", "c").foreach(EmbeddedKafka.publishStringMessageToKafka("payments", _))
          // The billing group commits offset 1 on payments partition 0, which holds three
          // messages, so the expected offset lag is 3 - 1 = 2.
          Using.resource(Admin.create(Map[String, AnyRef]("bootstrap.servers" -> "localhost:6001").asJava))(
            _.alterConsumerGroupOffsets("billing", Map(TopicPartition("payments", 0) -> OffsetAndMetadata(1)).asJava).all.get
          )
        }
        _ <- ZIO.acquireRelease(ZIO.attempt(schemaregistry.SchemaRegistryStub.start(18081)))(server => ZIO.succeed(server.stop(0)))
        _ <- ZIO.foreach(List("orders", "payments"))(s => http(s"http://localhost:18081/subjects/$s/versions", _.POST(HttpRequest.BodyPublishers.ofString("{}"))))
        _ <- sql("DELETE FROM indexes") *> IndexerTask.scheduleTask.fork
        runs <- eventually(query("SELECT task FROM indexes WHERE cluster_id = 'test' ORDER BY task"))(_.size == 3)
        topics <- ZIO.serviceWithZIO[MetadataRepository](_.topics(cluster.id))
        subjects <- query("SELECT subject FROM schema_subjects WHERE cluster_id = 'test' ORDER BY subject")
        counts <- eventually(ZIO.serviceWithZIO[PrometheusMetricRepository](_.find(cluster.id)))(_.nonEmpty)
        metrics <- eventually(ZIO.serviceWithZIO[PrometheusPublisher](_.get))(_.contains("billing"))
      } yield assertTrue(
        runs == List("connect", "metadata", "schema-registry") && subjects == List("orders", "payments"),
        topics.filter(_.name != "audit") == List(TopicMetadata("orders", 2, 1), TopicMetadata("payments", 1, 1)),
        counts("topic_count") >= 2,
        metrics.linesIterator.exists(l => l.startsWith("kafka_consumergroup_group_lag{") && l.contains("payments") && l.endsWith(" 2.0"))
      )
    },
    test("the cleaner drops removed clusters; the lookup table estimates the time lag") {
      val tp    = TopicPartition("t", 0)
      // With size 2, only the samples at offsets 20 and 30 remain after three adds, and the
      // time-lag assertions below rely on that.
      val table = LookupTable.empty.add(Map(tp -> 10L), 1000, 2).add(Map(tp -> 20L), 2000, 2).add(Map(tp -> 30L), 3000, 2)
      for {
        _ <- sql("INSERT INTO indexes VALUES ('gone', 'metadata', now()) ON CONFLICT DO NOTHING")
        state <- Ref.make(Map(ClusterId("gone") -> 1, cluster.id -> 2))
        // Only cluster.id is kept, so the gone entry must leave both the Ref and the indexes
        // table.
        _ <- StateCleaner.cleanState(state, Set(cluster.id)) *> ZIO.serviceWithZIO[IndexRepository](StateCleaner.cleanDatabase(_, Set(cluster.id)))
        left <- state.get
        ids <- query("SELECT cluster_id FROM indexes")
      } yield assertTrue(
        left.keySet == Set(cluster.id) && !ids.contains("gone"),
        table.samples(tp).size == 2 && table.timeLag(tp, 25, 4000) == 1500 && table.timeLag(tp, 5, 4000) == 2000 && table.timeLag(tp, 30, 4000) == 0
      )
    },
    test("start-up configuration, TLS and Sentry") {
      val dsn = Some(io.alrelin.sentry.types.SentryDsn("http://key@localhost:9/1"))
      for {
        input <- ZIO.service[ConsoleConfig]
        // Without monitoring input, metadata indexing is expected at 30 seconds, with the lag
        // exporter and monitoring disabled.
        indexer = IndexerConfiguration.fromInputConfig(input.copy(monitoring = None))
        // An invalid signPubKey must make the DevtoolsConfiguration layer fail to build.
        badKey <- DevtoolsConfiguration.layer.build.provideSome[Scope](ZLayer.succeed(input.copy(signPubKey = "x")), ZLayer.succeed(ConfigFromSelfInit(Nil, Nil)), ZLayer.succeed(MinimalConfiguration(Port(1)))).exit
        missing <- TLSUtils.createSSLContext(Some(HttpsConfig(Paths.get("c.pem"), Paths.get("k.pem"), None))).flip
        // Only Production with a DSN is expected to start Sentry, with release console@ plus the
        // build version.
        sentry <- ZIO.foreach(List(Environment.Development -> dsn, Environment.Production -> None, Environment.Production -> dsn))(sentry.SentryUtils.initSentry(_, _, EnableProductMetrics(false)))
      } yield assertTrue(
        indexer.metadataIndexing.frequency == 30.seconds && !indexer.lagExporterTask.enabled && !indexer.monitoringTask.enabled,
        badKey.isFailure,
        missing.getMessage.contains("\"c.pem\" and key \"k.pem\""),
        sentry.map(_.map(_.release.value)) == List(None, None, Some(s"console@${io.alrelin.console.BuildInfo.version}"))
      )
    }
  ).provideSomeLayerShared[Scope](config >+> Main.services) @@ TestAspect.sequential @@ TestAspect.withLiveClock @@ TestAspect.timeout(5.minutes)
}
