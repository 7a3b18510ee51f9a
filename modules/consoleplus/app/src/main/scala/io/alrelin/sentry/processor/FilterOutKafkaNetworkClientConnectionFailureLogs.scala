/*
 * Drops Sentry events from Kafka's NetworkClient logger whose formatted message contains
 * "Connection to node"; every other event passes unchanged.
 */
package io.alrelin.sentry.processor

import io.sentry.{EventProcessor, Hint, SentryEvent}

class FilterOutKafkaNetworkClientConnectionFailureLogs extends EventProcessor {
  override def process(event: SentryEvent, hint: Hint): SentryEvent =
    if (event.getLogger == "org.apache.kafka.clients.NetworkClient" && Option(event.getMessage).exists(m => String.valueOf(m.getFormatted).contains("Connection to node"))) null
    else event
}
