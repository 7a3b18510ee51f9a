/*
 * Defines the closed set of API error bodies. Each case carries a message plus optional code and
 * details, and derives a JSON codec and a tapir schema so EndPoint can map it to its HTTP status.
 */
package io.alrelin.admin.api.common

import io.circe.Codec
import sttp.tapir.Schema

/**
 * Sealed, so EndPoint's oneOf mapping lists one status variant per case; a new case needs its own
 * variant there to be encoded.
 */
sealed trait ErrorInfo

object ErrorInfo {
  final case class NotFound(message: String, code: Option[String] = None, details: Option[String] = None) extends ErrorInfo derives Codec.AsObject, Schema
  final case class Unauthorized(message: String, code: Option[String] = None, details: Option[String] = None) extends ErrorInfo derives Codec.AsObject, Schema
  final case class Forbidden(message: String, code: Option[String] = None, details: Option[String] = None) extends ErrorInfo derives Codec.AsObject, Schema
  final case class BadRequest(message: String, code: Option[String] = None, details: Option[String] = None) extends ErrorInfo derives Codec.AsObject, Schema
  final case class ServerError(message: String, code: Option[String] = None, details: Option[String] = None) extends ErrorInfo derives Codec.AsObject, Schema
  final case class Conflict(message: String, code: Option[String] = None, details: Option[String] = None) extends ErrorInfo derives Codec.AsObject, Schema
  final case class TooManyRequest(message: String, code: Option[String] = None, details: Option[String] = None) extends ErrorInfo derives Codec.AsObject, Schema
}
