package fleet.git.workspace

import fleet.api.FileAddress
import fleet.common.log
import fleet.git.common.GitReports
import java.util.concurrent.ConcurrentHashMap

/**
 * Metrics for repository discovery timing.
 *
 * Tracks and reports times for:
 * - Time from plugin initialization to worker request
 * - Time from worker request to actual discovery start
 * - Time from discovery start to first result, and from plugin initialization to first result
 */
data class RepositoryDiscoveryMetrics(
  private val pluginInitializationTimeMs: Long,
) {
  /**
   * Concurrent maps because marks for different workspaces may arrive from different threads; a
   * repeated mark overwrites the earlier time.
   */
  private val workerRequestedTimeMs = ConcurrentHashMap<FileAddress, Long>()
  private val discoveryStartedTimeMs = ConcurrentHashMap<FileAddress, Long>()
  private val firstDiscoveryResultTimeMs = ConcurrentHashMap<FileAddress, Long>()

  fun markWorkerRequested(workspace: FileAddress) {
    val currentTimeMs = System.currentTimeMillis()
    workerRequestedTimeMs[workspace] = currentTimeMs

    val timeFromInitMs = currentTimeMs - pluginInitializationTimeMs
    log(GitReports.timeToRepositoryDiscoveryWorkerRequest, timeFromInitMs)

    GitRepositoryDiscovery.logger.trace { "Repository discovery worker for $workspace requested after ${timeFromInitMs}ms since the plugin initialization" }
  }

  fun markDiscoveryStarted(workspace: FileAddress) {
    val currentTimeMs = System.currentTimeMillis()
    discoveryStartedTimeMs[workspace] = currentTimeMs

    // Falls back to the plugin initialization time when no worker request was recorded
    val workerRequestedTime = workerRequestedTimeMs[workspace] ?: pluginInitializationTimeMs
    // Time is from the worker request, or from plugin initialization if none was recorded; e.g.
    // requested at 1200 ms and started at 1500 ms gives 300 ms.
    val timeFromWorkerRequestMs = currentTimeMs - workerRequestedTime
    log(GitReports.timeToRepositoryDiscoveryStart, timeFromWorkerRequestMs)

    GitRepositoryDiscovery.logger.trace { "Repository discovery for $workspace started after ${timeFromWorkerRequestMs}ms since the worker request" }
  }

  fun markFirstDiscoveryResult(workspace: FileAddress) {
    val currentTimeMs = System.currentTimeMillis()
    // Stored on every call, so a second result for the same workspace replaces the first time.
    firstDiscoveryResultTimeMs[workspace] = currentTimeMs

    // Falls back to the plugin initialization time when no discovery start was recorded
    val discoveryStartedTime = discoveryStartedTimeMs[workspace] ?: pluginInitializationTimeMs
    // Same fallback as the worker request, so a result with no recorded start reports the full
    // time since plugin initialization.
    val timeToFirstResultMs = currentTimeMs - discoveryStartedTime
    log(GitReports.timeToFirstRepositoryDiscoveryResult, timeToFirstResultMs)

    // Reported alongside the per-stage time, so two values are logged per call; this one never
    // depends on the earlier marks.
    val timeFromPluginInitMs = currentTimeMs - pluginInitializationTimeMs
    log(GitReports.overallTimeToFirstRepositoryDiscoveryResult, timeFromPluginInitMs)

    GitRepositoryDiscovery.logger.trace { "First repository discovery result received after ${timeToFirstResultMs}ms since the discovery started and after ${timeFromPluginInitMs}ms since the plugin initialization" }
  }
}
