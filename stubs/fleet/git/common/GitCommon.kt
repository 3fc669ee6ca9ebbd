// Stand-in for the host editor's API: the workspace's shared git entities, settings and reports.
package fleet.git.common

import com.jetbrains.rhizomedb.Attr
import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.byEntityType
import com.jetbrains.rhizomedb.impl.BaseEntity
import fleet.api.FileAddress
import fleet.common.Report
import fleet.common.fs.lookupProjectRoot
import fleet.common.registerReports
import fleet.common.settings.SettingKey
import fleet.common.topology.hostOrNull
import fleet.common.topology.service
import fleet.kernel.plugins.ContributionScope
import kotlinx.collections.immutable.PersistentMap

class SharedRepositoryEntity(eid: Int) : BaseEntity(eid, SharedRepositoryEntity::class, true) {
  var worktree by worktreeAttr
  var gitDir by gitDirAttr
  var discoverers by discoverersAttr

  fun hasDiscoverers() = discoverers.isNotEmpty()

  companion object : EntityType<SharedRepositoryEntity>(SharedRepositoryEntity::class, ::SharedRepositoryEntity) {
    val worktreeAttr = Attr<FileAddress>()
    val gitDirAttr = Attr<FileAddress>()
    val discoverersAttr = Attr<Set<Entity>>()

    fun byWorktree(worktree: FileAddress) = byEntityType(SharedRepositoryEntity::class).firstOrNull { it.worktree == worktree }

    fun byDiscoverer(discoverer: Entity) = byEntityType(SharedRepositoryEntity::class).filter { discoverer in it.discoverers }
  }
}

fun ChangeScope.SharedRepositoryEntity(worktree: FileAddress, gitDir: FileAddress) =
  new(SharedRepositoryEntity) { it.worktree = worktree; it.gitDir = gitDir; it.discoverers = emptySet() }

fun ChangeScope.addDiscoverer(repository: SharedRepositoryEntity, discoverer: Entity) {
  repository.discoverers += discoverer
}

fun ChangeScope.removeDiscoverer(repository: SharedRepositoryEntity, discoverer: Entity) {
  repository.discoverers -= discoverer
}

sealed interface RepositoryDiscoveryStatus {
  data object InProgress : RepositoryDiscoveryStatus
  data object Found : RepositoryDiscoveryStatus
  data object NotFound : RepositoryDiscoveryStatus
  data class Failed(val message: String?) : RepositoryDiscoveryStatus
}

class RepositoryDiscoveryState(eid: Int) : BaseEntity(eid, RepositoryDiscoveryState::class, true) {
  var repositoryStatus by repositoryStatusAttr

  companion object : EntityType<RepositoryDiscoveryState>(RepositoryDiscoveryState::class, ::RepositoryDiscoveryState) {
    val repositoryStatusAttr = Attr<PersistentMap<FileAddress, RepositoryDiscoveryStatus>>()
  }
}

class GitHostServiceEntry(val service: GitHostService)

/** The git service of the address's host, once the address is a project root of [label]. */
fun findGitHostService(address: FileAddress, label: String) =
  lookupProjectRoot(address, label)?.takeIf { it.workspaceRootRelations.isNotEmpty() }
    ?.let { hostOrNull(address.hostId)?.service(GitHostService::class) }?.let(::GitHostServiceEntry)

object GitSettings {
  val autoRefreshIndex = SettingKey("git.autoRefreshIndex", true, String::toBoolean)
}

object GitReports {
  val timeToRepositoryDiscoveryWorkerRequest = Report("git.timeToRepositoryDiscoveryWorkerRequest")
  val timeToRepositoryDiscoveryStart = Report("git.timeToRepositoryDiscoveryStart")
  val timeToFirstRepositoryDiscoveryResult = Report("git.timeToFirstRepositoryDiscoveryResult")
  val overallTimeToFirstRepositoryDiscoveryResult = Report("git.overallTimeToFirstRepositoryDiscoveryResult")
}

fun registerGitReports(scope: ContributionScope) = with(GitReports) {
  scope.registerReports(timeToRepositoryDiscoveryWorkerRequest, timeToRepositoryDiscoveryStart,
                        timeToFirstRepositoryDiscoveryResult, overallTimeToFirstRepositoryDiscoveryResult)
}
