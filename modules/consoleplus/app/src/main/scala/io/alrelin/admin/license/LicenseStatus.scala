/*
 * Models the license state as either a valid license with its plan and limits, or an invalid one
 * with the optional token and an error message. All of these types are JSON-encodable and have
 * schemas.
 */
package io.alrelin.admin.license

import io.alrelin.core.domain.license.LicensePlanName
import io.circe.Codec
import sttp.tapir.Schema

final case class LicenseLimits(auditDaysLimit: Option[Int]) derives Codec.AsObject, Schema

final case class License(plan: LicensePlanName, limits: LicenseLimits) derives Codec.AsObject, Schema

sealed trait LicenseStatus derives Codec.AsObject, Schema

final case class LicenseValid(license: License) extends LicenseStatus

final case class LicenseInvalid(token: Option[String], error: String) extends LicenseStatus
