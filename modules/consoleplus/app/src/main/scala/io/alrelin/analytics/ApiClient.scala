/*
 * Derives an API client name from the User-Agent text before the first slash or space, so
 * "curl/8.0" gives "curl"; a missing or empty result gives "unknown".
 */
package io.alrelin.analytics

final case class ApiClient(name: String)

object ApiClient {
  def fromUserAgent(userAgent: Option[String]): ApiClient =
    ApiClient(userAgent.map(_.takeWhile(c => c != '/' && c != ' ')).filter(_.nonEmpty).getOrElse("unknown"))
}
