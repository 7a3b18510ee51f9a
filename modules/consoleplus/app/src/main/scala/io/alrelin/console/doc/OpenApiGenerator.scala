/*
 * Runnable entry point that writes public API docs with every feature flag enabled, then internal
 * API docs.
 */
package io.alrelin.console.doc

import io.alrelin.config.FeatureFlags

object OpenApiGenerator extends App {
  io.alrelin.console.api.public.docs.generate(FeatureFlags.All)
  io.alrelin.console.api.internal.docs.generate()
}
