/*
 * Starts the console. It loads HOCON config from the first command-line argument or console.conf
 * and builds every service layer from it. It then initialises Sentry, builds an optional TLS
 * context and forks the indexer and audit log jobs. Finally it serves the internal, public and
 * docs routes and never returns. ConsoleState starts as NotReady and turns Ready only once the
 * server is bound.
 */
package io.alrelin.console

import com.comcast.ip4s.{Port as SocketPort, ipv4}
import fs2.io.net.tls.TLSContext
import io.alrelin.admin.api.auth.AuthService
import io.alrelin.admin.license.LicenseChecker
import io.alrelin.admin.repository.*
import io.alrelin.admin.service.*
import io.alrelin.analytics.*
import io.alrelin.config.FeatureFlags
import io.alrelin.config.admin.configs.ConfigFromSelfInit
import io.alrelin.config.input.*
import io.alrelin.console.adapters.AuthenticationCheckerLive
import io.alrelin.console.api.{ConsoleRoutesEnv, internal, public}
import io.alrelin.console.configuration.*
import io.alrelin.console.sentry.SentryUtils
import io.alrelin.core.db.Jdbc
import io.alrelin.core.domain.ConsoleState
import io.alrelin.devtools.api.common.types.common.Port
import io.alrelin.devtools.api.core.adapters.KafkaClientFactory
import io.alrelin.governance.models.kafka.KafkaConnectionService
import io.alrelin.metadata.db.repository.*
import io.alrelin.metadata.indexer.core.service.*
import io.alrelin.sentry.types.SentryDsn
import org.http4s.ember.server.EmberServerBuilder
import org.http4s.implicits.*
import sttp.tapir.server.http4s.ztapir.ZHttp4sServerInterpreter
import zio.*
import zio.config.typesafe.TypesafeConfigProvider
import zio.interop.catz.*
import zio.metrics.connectors.prometheus.PrometheusPublisher
import zio.metrics.jvm.DefaultJvmMetrics

import javax.net.ssl.SSLContext

object Main extends ZIOAppDefault {

  /**
   * Installs JVM metrics during app bootstrap, before the layers given in run are built.
   */
  override val bootstrap = DefaultJvmMetrics.liveV2.unit

  private type Routes[A] = RIO[ConsoleRoutesEnv, A]

  /**
   * Binds on every IPv4 interface and adds TLS only when a context is given. Ready is set only
   * after the scoped server is built. ZIO.never then keeps the scope, and so the server, open.
   */
  private def serve(port: Port, sslContext: Option[SSLContext]): RIO[ConsoleRoutesEnv, Nothing] = {
    val routes = ZHttp4sServerInterpreter[ConsoleRoutesEnv]()
      .fromWebSocket(internal.endpoints ++ public.endpoints(FeatureFlags.All) ++ public.docs.docEndpoints ++ internal.docs.docEndpoints)
      .toRoutes[Any]
    val server = EmberServerBuilder
      .default[Routes]
      .withHost(ipv4"0.0.0.0")
      .withPort(SocketPort.fromInt(port.value).get)
      .withHttpWebSocketApp(routes(_).orNotFound)
    val secured = sslContext.fold(server)(context => server.withTLS(TLSContext.Builder.forAsync[Routes].fromSSLContext(context)))
    ZIO.scoped[ConsoleRoutesEnv](
      secured.build.toScopedZIO *> ZIO.serviceWithZIO[Ref[ConsoleState]](_.set(ConsoleState.Ready)) *> ZIO.never
    )
  }

  /**
   * Steps run in order. Sentry is set up first. Both jobs are forked so they run beside the
   * server. serve comes last because it never completes.
   */
  private val program = for {
    config     <- ZIO.service[ConsoleConfig]
    devtools   <- ZIO.service[DevtoolsConfiguration]
    sentryDsn  <- ZIO.service[Option[SentryDsn]]
    _          <- SentryUtils.initSentry(config.environment, sentryDsn, devtools.enableProductMetrics)
    sslContext <- TLSUtils.createSSLContext(config.https)
    _          <- IndexerTask.scheduleTask.fork
    _          <- AuditLogEventPublisher.recurringJob(config.auditLogPublisher).fork
    _          <- serve(devtools.port, sslContext)
  } yield ()

  /**
   * The config layer loads the file, and >+> passes ConsoleConfig on to services, so the program
   * sees the config as well as every service.
   */
  override def run = program.provideSomeLayer[ZIOAppArgs](
    ZLayer(getArgs.flatMap(args => TypesafeConfigProvider.fromHoconFilePath(args.headOption.getOrElse("console.conf")).load(ConsoleConfig.config))) >+> services
  )

  /**
   * Everything the program and the served routes need from the layer graph.
   */
  type Services = ConsoleRoutesEnv & IndexerTask.Env & AuditLogEventPublisher.Env & DevtoolsConfiguration & Option[SentryDsn] & Jdbc

  /**
   * makeSome wires these layers by type and needs only ConsoleConfig from outside. The final layer
   * creates the shared state as NotReady, and serve later sets it to Ready.
   */
  val services: ZLayer[ConsoleConfig, Throwable, Services] =
    ZLayer.makeSome[ConsoleConfig, Services](
      ZLayer.fromFunction((config: ConsoleConfig) => ConfigFromSelfInit(config.clusters, config.certificates)),
      MinimalConfiguration.layer,
      DevtoolsConfiguration.layer,
      IndexerConfiguration.allLayers,
      SentryUtils.optionalSentryDsnFromEnv,
      Jdbc.live,
      SessionValueRepository.live,
      RefreshTokenRepository.live,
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
      LicenseChecker.live,
      PrometheusPublisher.layer,
      ZLayer(Ref.make[ConsoleState](ConsoleState.NotReady))
    )
  }
