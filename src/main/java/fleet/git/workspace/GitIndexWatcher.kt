/*
 * Keeps the Git index of shared repositories refreshed. Each repository whose host enables the
 * auto-refresh setting and that has a Git host service gets its own coroutine. It listens to that
 * service's index update events and runs `git update-index --really-refresh`. Each refresh waits
 * until a frontend is focused, runs inside withLocked on the repository and reports shared
 * progress. Failures are only logged. GitIndexWatcher only holds the logger.
 */
package fleet.git.workspace

import com.jetbrains.rhizomedb.byEntityType
import fleet.common.frontend.FrontendFocusedEntity
import fleet.common.fs.fsService
import fleet.common.settings.querySettingKeyOnHost
import fleet.common.topology.getServingHostId
import fleet.common.withSharedProgress
import fleet.git.common.GitSettings
import fleet.git.common.SharedRepositoryEntity
import fleet.git.common.findGitHostService
import fleet.git.common.withGit
import fleet.git.common.withLocked
import fleet.kernel.rete.each
import fleet.kernel.rete.filter
import fleet.kernel.rete.launchOnEach
import fleet.kernel.rete.mapNotNull
import fleet.kernel.waitFor
import fleet.rpc.client.durable
import fleet.util.channels.use
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.onStart
import mu.KotlinLogging

object GitIndexWatcher {
  val logger = KotlinLogging.logger {}
}

suspend fun refreshRepositoryIndex() {
  // only repositories whose host has auto-refresh of the index enabled
  each(SharedRepositoryEntity).filter { repository ->
    fsService(repository.worktree)?.let { it.getServingHostId().querySettingKeyOnHost(GitSettings.autoRefreshIndex) } ?: false
  }.mapNotNull { repository ->
    findGitHostService(repository.worktree, "git_status_worker_cli")?.let { repository to it.service }
  }.launchOnEach { (repository, api) ->
    durable {
      if (GitIndexWatcher.logger.isInfoEnabled) GitIndexWatcher.logger.info("Start refreshing index for repository ${repository.worktree}")
      // onStart emits once so a refresh happens before any event arrives. debounce(500) merges
      // bursts: events at 0, 200 and 400 ms give one refresh near 900 ms. collectLatest cancels a
      // refresh still waiting or running when a newer event gets through.
      api.updateIndexEvents(repository.worktree.path).onStart { emit(Unit) }.debounce(500).collectLatest {
        // wait until some frontend has focus
        waitFor {
          byEntityType(FrontendFocusedEntity::class).any { it.focused }
        }
        withLocked(repository) {
          withSharedProgress("Refreshing repository index",
                             "Refreshing index for repository at " + repository.worktree.path.joinToString()) {
            if (GitIndexWatcher.logger.isInfoEnabled) GitIndexWatcher.logger.info("Refresh index for repository ${repository.worktree}")
            withGit(repository.worktree) { git ->
              val output = Channel<String>().use { control ->
                git.exec("update-index",
                         listOf("--ignore-submodules", "-q", "--really-refresh"),
                         repository.worktree,
                         control)
              }
              // A nonzero exit code is only logged and does not stop collection, so the next event
              // triggers another attempt.
              if (output.exitCode != 0) {
                if (GitIndexWatcher.logger.isErrorEnabled) {
                  GitIndexWatcher.logger.error("Failed to refresh index for repository ${repository.worktree}: ${output.combinedOutput()}")
                }
              }
            }
          }
        }
      }
    }
  }
}
