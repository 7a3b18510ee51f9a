/*
 * Wraps an email address string without checking its format.
 */
package io.alrelin.core.domain.values

final case class Email(value: String)
