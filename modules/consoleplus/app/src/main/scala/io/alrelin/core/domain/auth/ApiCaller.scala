/*
 * Identifies who made a public API call: either a user with an email and optional names, or a
 * named API token with its optional creator id.
 */
package io.alrelin.core.domain.auth

import io.alrelin.core.domain.values.Email

import java.util.UUID

sealed trait ApiCaller

object ApiCaller {
  final case class User(email: Email, firstName: Option[String] = None, lastName: Option[String] = None) extends ApiCaller
  final case class Token(name: String, createdBy: Option[UUID]) extends ApiCaller
}
