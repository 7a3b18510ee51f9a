/*
 * Connection data for a Kafka broker: the bootstrap server list and the client properties.
 */
package io.alrelin.devtools.api.common.model

final case class BrokerConnectionParams(bootstrapServers: String, properties: Map[String, String])
