/*
 * Provides an empty service object as a layer with no dependencies.
 */
package io.alrelin.metadata.indexer.core.service

import zio.ZLayer

final class SelfServeIndexerService

object SelfServeIndexerService {
  val live = ZLayer.succeed(new SelfServeIndexerService)
}
