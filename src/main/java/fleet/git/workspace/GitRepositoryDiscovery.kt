package fleet.git.workspace

import fleet.api.FileAddress
import fleet.common.document.DocumentEntity
import fleet.common.document.getDocumentFileEntity
import fleet.common.fileAddress
import fleet.common.fs.ConfiguratorId
import fleet.common.fs.SharedWorkspaceRootEntity
import fleet.common.fs.findWorkspaceRootEntity
import fleet.common.fs.lookupProjectRoot
import fleet.common.fs.markProjectRoot
import fleet.common.topology.hostOrNull
import fleet.common.topology.service
import fleet.git.common.GitHostService
import fleet.git.common.RepositoryDiscoveryState
import fleet.git.common.RepositoryDiscoveryStatus
import fleet.git.common.SharedRepositoryEntity
import fleet.git.common.addDiscoverer
import fleet.git.common.findGitHostService
import fleet.git.common.removeDiscoverer
import fleet.git.protocol.DiscoveryResult
import fleet.kernel.change
import fleet.kernel.rete.collect
import fleet.kernel.rete.each
import fleet.kernel.rete.filter
import fleet.kernel.rete.launchOnEach
import fleet.kernel.rete.mapNotNull
import fleet.kernel.shared
import fleet.rpc.client.durable
import fleet.util.async.catching
import kotlinx.coroutines.flow.distinctUntilChanged
import mu.KotlinLogging
import java.util.concurrent.atomic.AtomicBoolean

object GitRepositoryDiscovery {
  val logger = KotlinLogging.logger {}
}

const val GIT_DISCOVERY_LABEL = "git_discovery_worker"

// Whenever we find a workspace root, mark it as a project root configured by GitWatcher so that
// git discovery runs for it.
suspend fun requestGitDiscovery(metrics: RepositoryDiscoveryMetrics) {
  val configuratorId = ConfiguratorId("GitWatcher")
  each(SharedWorkspaceRootEntity).collect { rootEntity ->
    change {
      // The final false is passed the same way for git worktree project roots below.
      markProjectRoot(rootEntity, rootEntity.dirAddress, GIT_DISCOVERY_LABEL, configuratorId, false)
    }
    metrics.markWorkerRequested(rootEntity.dirAddress)
  }
}

// Given a shared git discovery state, discover all repositories for workspace roots pointing
// towards git API services, and update when new workspace roots are found.
suspend fun discoverRepositoriesForWorkspaceRoots(metrics: RepositoryDiscoveryMetrics) {

  val discoveryState = RepositoryDiscoveryState.single()

  each(SharedWorkspaceRootEntity).mapNotNull { rootEntity ->
    findGitHostService(rootEntity.dirAddress, GIT_DISCOVERY_LABEL)?.let {
      // Roots without a git host service for this label are dropped and get no discovery status.
      rootEntity to it.service
    }
  }.launchOnEach { (root, statusApi) ->

    change {
      shared {
        discoveryState.repositoryStatus = discoveryState.repositoryStatus.put(
          root.dirAddress,
          RepositoryDiscoveryStatus.InProgress
        )
      }
    }
    metrics.markDiscoveryStarted(root.dirAddress)

    catching {
      // Failures that durable() gives up on are caught here and recorded below.
      durable {

        // Set once per durable attempt, so a retry reports a first result again.
        val firstDiscoveryCompleted = AtomicBoolean(false)

        // Main discovery
        statusApi.discoverRepositories(root.dirAddress.path).collect { discoveryResults ->
          if (!firstDiscoveryCompleted.get()) {
            metrics.markFirstDiscoveryResult(root.dirAddress)
            firstDiscoveryCompleted.set(true)
          }
          // Process the discovery results.
          val reposWithGitDir = HashMap<FileAddress, FileAddress>()
          val failures = HashMap<FileAddress, RepositoryDiscoveryStatus.Failed>()
          discoveryResults.forEach { result ->
            when (result) {
              is DiscoveryResult.Repository -> reposWithGitDir.put(
                statusApi.fileAddress(result.worktree),
                statusApi.fileAddress(result.gitDirPath)
              )
              is DiscoveryResult.Failure -> failures.put(
                statusApi.fileAddress(result.worktree),
                RepositoryDiscoveryStatus.Failed(result.error)
              )
              else -> Unit
            }
          }
          GitRepositoryDiscovery.logger.takeIf { it.isInfoEnabled }?.info("Discovered ${reposWithGitDir.size} repositories for root ${root.dirAddress}, got ${failures.size} failures")
          GitRepositoryDiscovery.logger.takeIf { it.isDebugEnabled }?.debug("Discovered repositories: ${reposWithGitDir.entries.map { it.key.path.joinToString() }}; \nDiscovered failures: ${failures.entries.map { it.key.path.joinToString() + ": " + it.value.message }}")

          change {
            shared {
              // Update the status entity with whether there are no discovered repositories or
              // if there is a failure.
              discoveryState.repositoryStatus = when {
                // A root whose results hold only failures gets no entry of its own here; the
                // per-worktree failures added below carry its state instead, so it never shows
                // NotFound.
                reposWithGitDir.isEmpty() && failures.isNotEmpty() -> {
                  discoveryState.repositoryStatus.remove(root.dirAddress)
                }
                reposWithGitDir.isNotEmpty() -> {
                  discoveryState.repositoryStatus.put(root.dirAddress, RepositoryDiscoveryStatus.Found)
                }
                else -> {
                  discoveryState.repositoryStatus.put(root.dirAddress, RepositoryDiscoveryStatus.NotFound)
                }
              }
              // Failures are keyed by worktree, not by root, and are written after the root status
              // so a worktree that equals the root address ends up Failed.
              discoveryState.repositoryStatus = discoveryState.repositoryStatus.putAll(failures)

              // Repositories were found for this root, so we create corresponding shared repository
              // entities.
              val rootRepositories = SharedRepositoryEntity.byDiscoverer(root).associateBy { it.worktree }
              // Only worktrees this root does not yet discover are added; an entity found by
              // worktree is reused so several roots or documents share one repository entity.
              reposWithGitDir.filterNot { rootRepositories.containsKey(it.key) }.forEach { (worktree, gitDir) ->
                val actualRepository = SharedRepositoryEntity.byWorktree(worktree) ?: SharedRepositoryEntity(worktree, gitDir)
                addDiscoverer(actualRepository, root)

                // Mark the repository worktree as a project root of this workspace root.
                markProjectRoot(root, actualRepository.worktree, "git_status_worker_cli", ConfiguratorId("git"), false)
              }
              // Unmark all repository entities for root which no longer have reposWithGitDir entries.
              rootRepositories.filterNot { reposWithGitDir.containsKey(it.key) }.forEach { (_, repo) ->
                removeDiscoverer(repo, root)

                lookupProjectRoot(repo.worktree, "git_status_worker_cli")?.workspaceRootRelations
                  ?.filter { it.workspaceRoot == root }
                  ?.forEach { delete(it) }
              }
            }
          }
        }
      }
    }.onFailure { error ->
      // If there are any failures, we should modify the shared state appropriately.
      change {
        shared {
          // Only a root still InProgress, or left without an entry by a pass that found only
          // failures, is turned into Failed, so a failure after a completed pass keeps the last
          // Found, NotFound or Failed result.
          when (val status = discoveryState.repositoryStatus[root.dirAddress]) {
            null, is RepositoryDiscoveryStatus.InProgress -> {
              discoveryState.repositoryStatus = discoveryState.repositoryStatus.put(
                root.dirAddress,
                RepositoryDiscoveryStatus.Failed(error.message)
              )
            }
            else -> Unit
          }
        }
      }
    }
  }
}


// Discover repositories by scanning up from the document path for documents which are
// not covered by a workspace root.
suspend fun discoverRepositoriesForDocumentsOutOfWorkspaceRoots() {
  each(DocumentEntity).mapNotNull { document ->
    document.getDocumentFileEntity()?.fileAddress?.let { document to it }
  }.filter { (_, documentAddress) ->
    findWorkspaceRootEntity(documentAddress) == null
  }.mapNotNull { (document, documentAddress) ->
    hostOrNull(documentAddress.hostId)?.service(GitHostService::class)?.let {
      Triple(document, documentAddress, it)
    }
  }.launchOnEach { (document, documentAddress, gitApi) ->
    durable {
      // distinctUntilChanged keeps an unchanged repository from causing a needless detach and
      // re-attach.
      gitApi.discoverRepositoryUp(documentAddress.path).distinctUntilChanged().collect { repo ->
        GitRepositoryDiscovery.logger.takeIf { it.isInfoEnabled }?.info("Updating repository for document $documentAddress: ${repo?.worktree?.joinToString()}")
        change {
          shared {
            if (repo == null) {
              SharedRepositoryEntity.byDiscoverer(document).forEach {
                removeDiscoverer(it, document)
              }
            }
            else {
              // A document belongs to at most one repository: old links are removed before the new
              // one is added, in one change so the entity is never seen without discoverers in
              // between.
              SharedRepositoryEntity.byDiscoverer(document).forEach {
                removeDiscoverer(it, document)
              }
              val repoAddress = gitApi.fileAddress(repo.worktree)
              val sharedEntity = SharedRepositoryEntity.byWorktree(repoAddress) ?: SharedRepositoryEntity(repoAddress, gitApi.fileAddress(repo.gitDirPath))
              addDiscoverer(sharedEntity, document)
            }
          }
        }
      }
    }
  }
}


// Reap orphaned repositories, that is repositories not attached to any discoverer.
suspend fun reapOrphanedRepositories() {
  // Runs whenever a repository loses its last discoverer, for example after a root stops reporting
  // it or a document moves to another repository.
  each(SharedRepositoryEntity).filter { !it.hasDiscoverers() }.collect { orphan ->
    change {
      shared {
        delete(orphan)
      }
    }
  }
}
