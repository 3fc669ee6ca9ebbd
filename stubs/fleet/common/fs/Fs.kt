// Stand-in for the host editor's API: file services, workspace roots and project roots.
package fleet.common.fs

import com.jetbrains.rhizomedb.Attr
import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.byEntityType
import com.jetbrains.rhizomedb.impl.BaseEntity
import fleet.api.FileAddress
import fleet.api.HostId
import fleet.common.topology.HostService
import fleet.common.topology.hostOrNull
import fleet.common.topology.service

class FsService(override val hostId: HostId) : HostService

fun fsService(address: FileAddress) = hostOrNull(address.hostId)?.service(FsService::class)

class SharedWorkspaceRootEntity(eid: Int) : BaseEntity(eid, SharedWorkspaceRootEntity::class, true) {
  var dirAddress by dirAddressAttr

  companion object : EntityType<SharedWorkspaceRootEntity>(SharedWorkspaceRootEntity::class, ::SharedWorkspaceRootEntity) {
    val dirAddressAttr = Attr<FileAddress>()
  }
}

fun ChangeScope.SharedWorkspaceRootEntity(dirAddress: FileAddress) = new(SharedWorkspaceRootEntity) { it.dirAddress = dirAddress }

/** The workspace root that holds [address]. */
fun findWorkspaceRootEntity(address: FileAddress) = byEntityType(SharedWorkspaceRootEntity::class).firstOrNull {
  it.dirAddress.hostId == address.hostId && address.path.startsWith(it.dirAddress.path)
}

data class ConfiguratorId(val id: String)

/** A directory where the workers of [label] run, for the workspace roots it is related to. */
class ProjectRootEntity(eid: Int) : BaseEntity(eid, ProjectRootEntity::class, true) {
  var address by addressAttr
  var label by labelAttr
  val workspaceRootRelations get() = byEntityType(WorkspaceRootRelationEntity::class).filter { it.projectRoot == this }

  companion object : EntityType<ProjectRootEntity>(ProjectRootEntity::class, ::ProjectRootEntity) {
    val addressAttr = Attr<FileAddress>()
    val labelAttr = Attr<String>()
  }
}

class WorkspaceRootRelationEntity(eid: Int) : BaseEntity(eid, WorkspaceRootRelationEntity::class, true) {
  var projectRoot by projectRootAttr
  var workspaceRoot by workspaceRootAttr

  companion object : EntityType<WorkspaceRootRelationEntity>(WorkspaceRootRelationEntity::class, ::WorkspaceRootRelationEntity) {
    val projectRootAttr = Attr<ProjectRootEntity?>()
    val workspaceRootAttr = Attr<SharedWorkspaceRootEntity?>()
  }
}

fun lookupProjectRoot(address: FileAddress, label: String) =
  byEntityType(ProjectRootEntity::class).firstOrNull { it.address == address && it.label == label }

fun ChangeScope.markProjectRoot(root: SharedWorkspaceRootEntity, address: FileAddress, label: String,
                                configuratorId: ConfiguratorId, flag: Boolean) {
  val projectRoot = lookupProjectRoot(address, label) ?: new(ProjectRootEntity) { it.address = address; it.label = label }
  if (projectRoot.workspaceRootRelations.none { it.workspaceRoot == root }) {
    new(WorkspaceRootRelationEntity) { it.projectRoot = projectRoot; it.workspaceRoot = root }
  }
}
