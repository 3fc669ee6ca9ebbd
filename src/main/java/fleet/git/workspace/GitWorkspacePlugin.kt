/*
 * Loads the git workspace plugin. It exposes the lock API as a workspace service, registers the
 * shared repository entities and creates one discovery state, registers git reports, and then
 * starts background workers. Repository discovery runs as four sibling coroutines under one
 * supervisor scope, while the repository index refresh runs in a separate worker.
 */
package fleet.git.workspace

import fleet.common.topology.register
import fleet.git.common.RepositoryDiscoveryState
import fleet.git.common.SharedRepositoryEntity
import fleet.git.common.registerGitReports
import fleet.git.protocol.GitLockApi
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.plugins.Plugin
import fleet.kernel.plugins.PluginScope
import fleet.kernel.plugins.worker
import fleet.kernel.shared
import fleet.rpc.remoteApiDescriptor
import fleet.workspace.topology.workspaceServices
import kotlinx.collections.immutable.persistentMapOf
import kotlinx.coroutines.launch
import kotlinx.coroutines.supervisorScope

class GitWorkspacePlugin : Plugin<Unit> {
  override val key: Plugin.Key<Unit> = GitWorkspacePlugin

  override fun ContributionScope.load(pluginScope: PluginScope) {
    workspaceServices("git lock api") {
      register(remoteApiDescriptor<GitLockApi>(), GitLockApiImpl(pluginScope))
    }
    initializeGlobalEntities()
    registerGitReports(this)
    launchWorkers()
  }

  companion object : Plugin.Key<Unit>
}

internal fun ContributionScope.initializeGlobalEntities() {
  // register top-level entities
  register(SharedRepositoryEntity)
  register(RepositoryDiscoveryState)
  // Creates the discovery state with an empty repository status map.
  shared {
    new(RepositoryDiscoveryState) {
      it[RepositoryDiscoveryState.repositoryStatusAttr] = persistentMapOf()
    }
  }
}

internal fun ContributionScope.launchWorkers() {
  worker("watch git repositories") {
    // A failing child here does not cancel its sibling discovery tasks.
    supervisorScope {
      // A single metrics object, stamped with the start time, is shared by the request and
      // workspace-root discovery tasks.
      val metrics = RepositoryDiscoveryMetrics(System.currentTimeMillis())
      launch {
        requestGitDiscovery(metrics)
      }
      launch {
        discoverRepositoriesForWorkspaceRoots(metrics)
      }
      launch {
        discoverRepositoriesForDocumentsOutOfWorkspaceRoots()
      }
      launch {
        reapOrphanedRepositories()
      }
    }
  }
  worker("update repository index") {
    supervisorScope {
      launch {
        refreshRepositoryIndex()
      }
    }
  }
}
