/*
 * Wraps a bearer token whose refined type guarantees it is not empty.
 */
package io.alrelin.admin.api.common.dtos

import eu.timepit.refined.types.string.NonEmptyString

final case class AuthToken(value: NonEmptyString)
