/*
 * Names the license plans, Free and Enterprise, with a JSON codec and a schema.
 */
package io.alrelin.core.domain.license

import io.circe.Codec
import sttp.tapir.Schema

enum LicensePlanName derives Codec, Schema {
  case Free, Enterprise
}
