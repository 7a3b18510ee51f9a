/*
 * Drops a Sentry event by returning null when its throwable, or any cause in that chain, is a
 * PSQLException with SQLState 08001.
 */
package io.alrelin.devtools.app.commons.sentry

import io.sentry.{EventProcessor, Hint, SentryEvent}
import org.postgresql.util.PSQLException

class FilterOutPGConnectionRefusedErrors extends EventProcessor {
  override def process(event: SentryEvent, hint: Hint): SentryEvent =
    if (Iterator.iterate(event.getThrowable)(_.getCause).takeWhile(_ != null).exists {
        case e: PSQLException => e.getSQLState == "08001"
        case _                => false
      }) null
    else event
}
