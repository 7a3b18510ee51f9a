/*
 * Declares the Console's operational HTTP endpoints with tapir on ZIO: health and liveness always
 * answer 200, readiness reports the shared console state, versions returns build data from the
 * environment, and metrics returns the Prometheus scrape text. internalEndpoints lifts them to one
 * common environment so callers can mount them together.
 */
package io.alrelin.console.api.internal

import io.alrelin.config.input.Versions
import io.alrelin.core.domain.ConsoleState
import sttp.model.StatusCode
import sttp.tapir.json.circe.*
import sttp.tapir.ztapir.*
import zio.Ref
import zio.ZIO
import zio.metrics.connectors.prometheus.PrometheusPublisher

object CommonEndpoints {
  val health =
    endpoint.tag("health").get
      .name("Get health of Console")
      .in("health")
      .out(statusCode(StatusCode.Ok).description("Console is alive"))
      .out(emptyOutput)
      .zServerLogic[Any](_ => ZIO.unit)

  val liveness =
    endpoint.tag("live").get
      .name("Get liveness of Console")
      .in("health" / "live")
      .out(statusCode(StatusCode.Ok).description("Console is alive"))
      .out(emptyOutput)
      .zServerLogic[Any](_ => ZIO.unit)

  val readiness =
    endpoint.tag("ready").get
      .name("Get readiness of Console")
      .in("health" / "ready")
      .out(statusCode(StatusCode.Ok).description("Console is ready to take requests"))
      .out(stringBody)
      .errorOut(statusCode(StatusCode.ServiceUnavailable).description("Console is not ready yet"))
      .zServerLogic(_ =>
        ZIO.serviceWithZIO[Ref[ConsoleState]](_.get).flatMap {
          case ConsoleState.Ready    => ZIO.succeed("READY")
          case ConsoleState.NotReady => ZIO.fail(())
        }
      )

  val versions = endpoint.tag("versions").get
    .name("Get Console build version")
    .in("versions")
    .out(jsonBody[Versions])
    .zServerLogic[Any](_ => Versions.fromEnv)

  /**
   * Declared as a method with its own type parameter, so it already fits any R and needs no widen
   * below.
   */
  def metrics[R <: PrometheusPublisher]: ZServerEndpoint[R, Any] =
    endpoint.tag("metrics").get
      .in("metrics")
      .name("Get metrics of Console")
      .description("Expose metrics (JVM, API, indexer) for prometheus")
      .out(stringBody)
      .zServerLogic(_ => ZIO.serviceWithZIO[PrometheusPublisher](_.get))

  type CommonEndpointsEnv = PrometheusPublisher with Ref[ConsoleState]
  /**
   * widen moves each endpoint from its narrow environment (Any or Ref[ConsoleState]) up to R,
   * which lets them share one list type; R must supply both PrometheusPublisher and
   * Ref[ConsoleState].
   */
  def internalEndpoints[R <: CommonEndpointsEnv]: List[ZServerEndpoint[R, Any]] =
    List(
      health.widen[R],
      liveness.widen[R],
      readiness.widen[R],
      versions.widen[R],
      metrics
    )
}
