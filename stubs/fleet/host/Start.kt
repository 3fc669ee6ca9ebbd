// Stand-in for the host editor: the start. It does the host's part and no more: one local host, one
// frontend, the workspace roots and open documents of the paths it is given, and GitWorkspacePlugin
// loaded; it prints the discovery status and the repositories whenever they change, until its standard
// input ends. Arguments NAME=VALUE are settings of the host.
package fleet.host

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.Store
import com.jetbrains.rhizomedb.byEntityType
import com.jetbrains.rhizomedb.store
import fleet.api.FileAddress
import fleet.api.HostId
import fleet.common.FileEntity
import fleet.common.document.DocumentEntity
import fleet.common.frontend.FrontendFocusedEntity
import fleet.common.fs.FsService
import fleet.common.fs.ProjectRootEntity
import fleet.common.fs.SharedWorkspaceRootEntity
import fleet.common.fs.WorkspaceRootRelationEntity
import fleet.common.topology.Host
import fleet.common.topology.ServiceRegistry
import fleet.common.topology.hosts
import fleet.git.common.GitHostService
import fleet.git.common.RepositoryDiscoveryState
import fleet.git.common.SharedRepositoryEntity
import fleet.git.workspace.GitWorkspacePlugin
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.plugins.PluginScope
import fleet.kernel.shared
import fleet.workspace.topology.workspace
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import java.nio.file.Path
import kotlin.io.path.Path
import kotlin.io.path.isRegularFile
import kotlin.system.exitProcess

val localHost = HostId("local")

/**
 * A new workspace in [scope]: a directory, or a path that does not exist, becomes a workspace root,
 * a file an open document.
 */
fun startWorkspace(scope: CoroutineScope, paths: List<Path>, settings: Map<String, String> = emptyMap(), focused: Boolean = true) {
  store = Store()
  workspace = ServiceRegistry()
  hosts = mapOf(localHost to Host(localHost, settings, listOf(FsService(localHost), GitHostService(localHost))))
  val contributions = ContributionScope(PluginScope(scope))
  listOf(SharedWorkspaceRootEntity, DocumentEntity, FrontendFocusedEntity, ProjectRootEntity, WorkspaceRootRelationEntity)
    .forEach(contributions::register)
  with(GitWorkspacePlugin()) { contributions.load(contributions.pluginScope) }
  shared {
    new(FrontendFocusedEntity) { it.focused = focused }
    paths.map { it.toAbsolutePath().normalize() }.forEach { path ->
      val address = FileAddress(localHost, path)
      if (path.isRegularFile()) new(DocumentEntity) { it.file = FileEntity(address) } else SharedWorkspaceRootEntity(address)
    }
  }
}

private fun describe(entity: Entity) = when (entity) {
  is SharedWorkspaceRootEntity -> "root ${entity.dirAddress.path}"
  is DocumentEntity -> "document ${entity.file?.fileAddress?.path}"
  else -> entity.toString()
}

private fun workspaceState() = "-- workspace\n" +
  RepositoryDiscoveryState.single().repositoryStatus.entries.joinToString("") { "status ${it.key.path}: ${it.value}\n" } +
  byEntityType(SharedRepositoryEntity::class).joinToString("") { repository ->
    "repository ${repository.worktree.path}, discovered by ${repository.discoverers.map(::describe)}\n"
  }

fun main(args: Array<String>): Unit = runBlocking {
  val (settings, paths) = args.partition { '=' in it }
  startWorkspace(this, paths.map(::Path), settings.associate { it.substringBefore('=') to it.substringAfter('=') })
  launch { store.version.map { workspaceState() }.distinctUntilChanged().collect(::print) }
  withContext(Dispatchers.IO) { readlnOrNull() }
  exitProcess(0)
}
