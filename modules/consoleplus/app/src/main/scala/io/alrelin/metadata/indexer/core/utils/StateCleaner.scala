package io.alrelin.metadata.indexer.core.utils

import io.alrelin.core.domain.clusters.values.ClusterId
import io.alrelin.metadata.db.repository.IndexRepository
import zio.*

/**
 * Drops data of clusters that are no longer listed. cleanState keeps only the entries whose id is
 * in clusters. cleanDatabase deletes the index rows of every other id and logs errors instead of
 * failing.
 */
object StateCleaner {
  def cleanState[V](state: Ref[Map[ClusterId, V]], clusters: Set[ClusterId]): UIO[Unit] =
    state.update(_.filter((id, _) => clusters(id)))

  def cleanDatabase(indexRepository: IndexRepository, clusters: Set[ClusterId]): UIO[Unit] =
    indexRepository.clusterIds
      .flatMap(ids => ZIO.foreachDiscard(ids.filterNot(clusters))(indexRepository.delete))
      .catchAllCause(ZIO.logErrorCause("Failed to drop the index rows of removed clusters", _))
}
