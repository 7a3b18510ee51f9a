/*
 * Wraps a string known to be non-empty; unsafe throws IllegalArgumentException on an empty one.
 */
package io.alrelin.libs.primitives.prelude

object types {
  final case class NonEmptyString private (value: String)

  object NonEmptyString {
    def unsafe(value: String): NonEmptyString =
      if (value.isEmpty) throw new IllegalArgumentException("Expected a non-empty string") else new NonEmptyString(value)
  }
}
