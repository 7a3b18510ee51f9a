// Stand-in for zio-metrics-connectors' Prometheus publisher (not served here): the ZIO metric registry's
// counters, gauges and histograms in the Prometheus text format.
package zio.metrics.connectors.prometheus

import zio.metrics.{MetricLabel, MetricPair, MetricState}
import zio.*

final class PrometheusPublisher {
  def get: UIO[String] =
    ZIO.succeed(Unsafe.unsafe(implicit u => zio.internal.metrics.metricRegistry.snapshot()).toList.flatMap(render).sorted.mkString("", "\n", "\n"))

  private def render(pair: MetricPair.Untyped): List[String] = {
    def line(suffix: String, value: Double, extra: MetricLabel*): String = {
      val labels = (pair.metricKey.tags.toList ++ extra).map(l => s"""${l.key}="${l.value}"""")
      pair.metricKey.name.replaceAll("[^a-zA-Z0-9_:]", "_") + suffix + (if (labels.isEmpty) "" else labels.mkString("{", ",", "}")) + s" $value"
    }
    pair.metricState match {
      case MetricState.Counter(count)  => List(line("", count))
      case MetricState.Gauge(value)    => List(line("", value))
      case MetricState.Histogram(buckets, count, _, _, sum) =>
        (buckets.toList.map((le, n) => le.toString -> n) :+ ("+Inf" -> count)).map((le, n) => line("_bucket", n.toDouble, MetricLabel("le", le))) ++
          List(line("_sum", sum), line("_count", count.toDouble))
      // Summaries and frequencies are dropped and no TYPE or HELP lines are written, unlike
      // zio-metrics-connectors, which renders every metric type.
      case _ => Nil
    }
  }
}

object PrometheusPublisher {
  val layer = ZLayer.succeed(new PrometheusPublisher)
}
