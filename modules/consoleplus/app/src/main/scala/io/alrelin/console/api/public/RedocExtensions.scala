/*
 * Builds Redoc vendor extensions for the public spec: a logo entry, a display name for each
 * endpoint tag, and tag groups that separate the general tags from the endpoint tags.
 */
package io.alrelin.console.api.public

import io.alrelin.config.FeatureFlags
import io.alrelin.console.api.public.ApiDoc.generalTags
import io.circe.Json
import io.circe.syntax.EncoderOps
import sttp.apispec.{ExtensionValue, Tag}
import sttp.tapir.docs.apispec.DocsExtension
import sttp.tapir.json.circe.*

import scala.collection.immutable.ListMap

object RedocExtensions {
  val logoDocExtension: DocsExtension[Json] =
    DocsExtension.of("x-logo", Json.obj("url" -> "https://docs.nimbus.example/logo.png".asJson, "altText" -> "Nimbus".asJson))

  /**
   * Collects the distinct tags of every public endpoint with all feature flags on, in first-seen
   * order.
   */
  private lazy val endpointTags: List[String] = endpoints(FeatureFlags.All).flatMap(_.endpoint.info.tags).distinct

  /**
   * Display names split on hyphens and capitalise the first letter, so "kafka-clusters" becomes
   * "Kafka clusters". The value is stored as JSON text.
   */
  lazy val tagDisplayNameExtensions: List[Tag] = endpointTags.map(tag =>
    Tag(tag, extensions = ListMap("x-displayName" -> ExtensionValue(tag.split('-').mkString(" ").capitalize.asJson.noSpaces)))
  )

  lazy val tagGroupDocExtension: DocsExtension[Json] = DocsExtension.of(
    "x-tagGroups",
    Json.arr(
      Json.obj("name" -> "General".asJson, "tags" -> generalTags.map(_.name).asJson),
      Json.obj("name" -> "Endpoints".asJson, "tags" -> endpointTags.asJson)
    )
  )
}
