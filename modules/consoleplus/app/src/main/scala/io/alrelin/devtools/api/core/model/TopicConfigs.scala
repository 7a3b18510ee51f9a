/*
 * Wraps topic configuration entries as a string map, empty by default.
 */
package io.alrelin.devtools.api.core.model

final case class TopicConfigs(values: Map[String, String])

object TopicConfigs {
  val empty: TopicConfigs = TopicConfigs(Map.empty)
}
