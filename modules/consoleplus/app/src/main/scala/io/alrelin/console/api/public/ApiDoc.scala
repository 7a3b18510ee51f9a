package io.alrelin.console.api.public

import io.alrelin.console.api.public.RedocExtensions.logoDocExtension
import sttp.apispec.openapi
import sttp.apispec.openapi.{Contact, Info}

import scala.collection.immutable.ListMap
import scala.io.Source
import sttp.apispec.{ExtensionValue, Tag}

/** <p>The documentation we provide for the API does not come only from the endpoints and their annotations. We also include
  * explanations to further help our users navigate and understand the endpoints specificities.
  *
  * <p>The general API information and tags are documented here.
  */
object ApiDoc {
  /**
   * Reads the whole file with the platform default charset, and closes the source even when
   * reading throws. A relative path resolves against the JVM working directory, so the paths below
   * only work when run from the repository root.
   */
  def loadFile(path: String): String = {
    val source = Source.fromFile(path)
    try source.mkString
    finally source.close()
  }

  /** General information about this API
    */
  lazy val apiInfo: openapi.Info = Info(
    title = "Nimbus API",
    version = "v2",
    description = Some("The API to interact with Nimbus Console programmatically"),
    contact = Some(Contact(email = Some("support@nimbus.example"), url = Some("https://docs.nimbus.example"))),
    extensions = ListMap[String, ExtensionValue]("x-logo" -> ExtensionValue(logoDocExtension.rawValue))
  )

  /**
   * Lazy, so the markdown is read on first use of generalTags, not when the object loads. A
   * missing file throws there, and the next access tries again.
   */
  private lazy val introduction = sttp.apispec.Tag(
    name = "Introduction",
    description = Some(loadFile("modules/consoleplus/app/src/main/resources/api/introduction.md"))
  )
  private lazy val authentication = sttp.apispec.Tag(
    name = "Authentication",
    description = Some(loadFile("modules/consoleplus/app/src/main/resources/api/authentication.md"))
  )
  private lazy val kinds = sttp.apispec.Tag(
    name = "Kinds",
    description = Some(loadFile("modules/consoleplus/app/src/main/resources/api/kinds.md"))
  )
  private lazy val apiGroups = sttp.apispec.Tag(
    name = "Api Groups",
    description = Some(loadFile("modules/consoleplus/app/src/main/resources/api/api-groups.md"))
  )
  private lazy val versioning = sttp.apispec.Tag(
    name = "Versioning",
    description = Some(loadFile("modules/consoleplus/app/src/main/resources/api/versioning.md"))
  )
  private lazy val conventions = sttp.apispec.Tag(
    name = "Conventions",
    description = Some(loadFile("modules/consoleplus/app/src/main/resources/api/conventions.md"))
  )

  /**
   * Kept in this order when handed to the generated document.
   */
  lazy val generalTags: List[Tag] =
    List(
      introduction,
      authentication,
      kinds,
      apiGroups,
      versioning,
      conventions
    )
}
