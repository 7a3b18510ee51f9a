package io.alrelin.analytics

final case class ApiClient(name: String, version: Option[String])

object ApiClient {
  def fromUserAgent(userAgent: Option[String]): ApiClient =
    userAgent.flatMap(_.trim.split(' ').headOption).filter(_.nonEmpty).map(_.split('/').toList) match {
      case Some(name :: version :: _) => ApiClient(name, Some(version))
      case Some(name :: _)            => ApiClient(name, None)
      case _                          => ApiClient("unknown", None)
    }
}
