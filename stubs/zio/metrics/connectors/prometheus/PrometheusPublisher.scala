// Stand-in for zio-metrics-connectors' Prometheus publisher (not served here): the ZIO metric registry in the
// Prometheus text format.
package zio.metrics.connectors.prometheus

import zio.metrics.{MetricLabel, MetricPair, MetricState}
import zio.{UIO, Unsafe, ZIO, ZLayer}

final class PrometheusPublisher {
  def get: UIO[String] =
    ZIO.succeed(Unsafe.unsafe(implicit u => zio.internal.metrics.metricRegistry.snapshot()).toList.flatMap(render).sorted.mkString("", "\n", "\n"))

  private def render(pair: MetricPair.Untyped): List[String] = {
    def line(suffix: String, value: Double, extra: MetricLabel*): String = {
      val labels = (pair.metricKey.tags.toList ++ extra).map(l => s"""${l.key}="${l.value}"""")
      pair.metricKey.name.replaceAll("[^a-zA-Z0-9_:]", "_") + suffix + (if (labels.isEmpty) "" else labels.mkString("{", ",", "}")) + s" $value"
    }
    def totals(count: Long, sum: Double) = List(line("_sum", sum), line("_count", count.toDouble))
    pair.metricState match {
      case MetricState.Counter(count)  => List(line("", count))
      case MetricState.Gauge(value)    => List(line("", value))
      case MetricState.Frequency(hits) => hits.toList.map((bucket, n) => line("", n.toDouble, MetricLabel("bucket", bucket)))
      case MetricState.Histogram(buckets, count, _, _, sum) =>
        (buckets.toList.map((le, n) => le.toString -> n) :+ ("+Inf" -> count)).map((le, n) => line("_bucket", n.toDouble, MetricLabel("le", le))) ++ totals(count, sum)
      case MetricState.Summary(_, quantiles, count, _, _, sum) =>
        quantiles.toList.map((q, v) => line("", v.getOrElse(Double.NaN), MetricLabel("quantile", q.toString))) ++ totals(count, sum)
    }
  }
}

object PrometheusPublisher {
  val layer = ZLayer.succeed(new PrometheusPublisher)
}
