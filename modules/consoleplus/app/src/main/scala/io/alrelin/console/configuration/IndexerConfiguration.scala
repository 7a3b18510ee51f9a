/*
 * Turns the loaded ConsoleConfig into per-task settings for the background indexers (metadata,
 * connectors, schema registry, lag exporter, monitoring) plus an in-memory lookup table, and
 * exposes them as ZIO layers. fromInputConfig does the mapping, live runs it inside a layer that
 * needs ConsoleConfig, and allLayers builds on live to split the result into one layer per task
 * config, so each task can depend on its own config type alone.
 */
package io.alrelin.console.configuration

import io.alrelin.config.input.ConsoleConfig
import io.alrelin.metadata.indexer.core.{ConnectorsIndexingTask, LagExporterTask, MetadataIndexingTask, MonitoringTask, SchemaRegistryIndexingTask}
import io.alrelin.metadata.lag.LookupTable.MemoryTableConfig
import zio.{Duration, ZIO, ZLayer}

final case class IndexerConfiguration(
  metadataIndexing: MetadataIndexingTask.Config,
  connectIndexing: ConnectorsIndexingTask.Config,
  registryIndexing: SchemaRegistryIndexingTask.Config,
  lagExporterTask: LagExporterTask.ExporterTaskConfig,
  monitoringTask: MonitoringTask.Config,
  lookupTableConfig: MemoryTableConfig
)

object IndexerConfiguration {

  /**
   * Intersection of all six config types, which is what allLayers provides to its consumers.
   */
  type AllConfigs = MetadataIndexingTask.Config with SchemaRegistryIndexingTask.Config with LagExporterTask.ExporterTaskConfig with MonitoringTask.Config with MemoryTableConfig with ConnectorsIndexingTask.Config
  /**
   * Input frequency and indexerTimeout values are whole seconds; for example, a frequency of 30
   * becomes a 30-second Duration. Both the lag exporter and monitoring configs receive
   * consoleConfig.monitoring.isDefined, so they switch together with the presence of a monitoring
   * section. The 0.5, true and 60 arguments are fixed here and cannot be changed from input.
   */
  def fromInputConfig(consoleConfig: ConsoleConfig): IndexerConfiguration =
    IndexerConfiguration(
      metadataIndexing = MetadataIndexingTask.Config(
        Duration.fromSeconds(consoleConfig.indexerConfig.metadataIndexer.frequency),
        consoleConfig.indexerConfig.metadataIndexer.clusterParallelism,
        0.5,
        Duration.fromSeconds(consoleConfig.indexerConfig.metadataIndexer.indexerTimeout),
        true
      ),
      connectIndexing = ConnectorsIndexingTask.Config(
        Duration.fromSeconds(consoleConfig.indexerConfig.connectIndexer.frequency),
        consoleConfig.indexerConfig.connectIndexer.clusterParallelism,
        0.5,
        Duration.fromSeconds(consoleConfig.indexerConfig.connectIndexer.indexerTimeout),
        true
      ),
      registryIndexing = SchemaRegistryIndexingTask.Config(
        Duration.fromSeconds(consoleConfig.indexerConfig.registryIndexer.frequency),
        consoleConfig.indexerConfig.registryIndexer.clusterParallelism,
        0.5,
        Duration.fromSeconds(consoleConfig.indexerConfig.registryIndexer.indexerTimeout),
        true
      ),
      lagExporterTask = LagExporterTask.ExporterTaskConfig(
        Duration.fromSeconds(consoleConfig.indexerConfig.lagExporter.frequency),
        consoleConfig.indexerConfig.lagExporter.clusterParallelism,
        Duration.fromSeconds(consoleConfig.indexerConfig.lagExporter.indexerTimeout),
        consoleConfig.monitoring.isDefined
      ),
      monitoringTask = MonitoringTask.Config(
        Duration.fromSeconds(consoleConfig.indexerConfig.monitoringConfig.frequency),
        consoleConfig.indexerConfig.monitoringConfig.clusterParallelism,
        Duration.fromSeconds(consoleConfig.indexerConfig.monitoringConfig.indexerTimeout),
        consoleConfig.monitoring.isDefined
      ),
      lookupTableConfig = MemoryTableConfig(60)
    )

  /**
   * Logs at debug level the whole configuration through its case-class toString.
   */
  val live: ZLayer[ConsoleConfig, Throwable, IndexerConfiguration] = ZLayer {
    ZIO.serviceWith[ConsoleConfig](fromInputConfig)
      .tap(config => ZIO.logDebug("load indexer configuration") *> ZIO.logDebug(config.toString))
  }

  /**
   * Because >+> keeps live's output, IndexerConfiguration stays available next to the six
   * extracted configs. Each of those reads a field of the single instance that live built.
   */
  val allLayers: ZLayer[ConsoleConfig, Throwable, AllConfigs] = {
    live >+> (ZLayer(ZIO.serviceWith[IndexerConfiguration](_.metadataIndexing)) and
      ZLayer(ZIO.serviceWith[IndexerConfiguration](_.registryIndexing)) and
      ZLayer(ZIO.serviceWith[IndexerConfiguration](_.lagExporterTask)) and
      ZLayer(ZIO.serviceWith[IndexerConfiguration](_.connectIndexing)) and
      ZLayer(ZIO.serviceWith[IndexerConfiguration](_.monitoringTask)) and
      ZLayer(ZIO.serviceWith[IndexerConfiguration](_.lookupTableConfig)))
  }
}
