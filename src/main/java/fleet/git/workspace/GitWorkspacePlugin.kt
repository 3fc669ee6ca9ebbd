package fleet.git.workspace

import fleet.common.topology.register
import fleet.git.common.registerGitReports
import fleet.git.protocol.GitLockApi
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.plugins.Plugin
import fleet.kernel.plugins.PluginScope
import fleet.rpc.remoteApiDescriptor
import fleet.workspace.topology.workspaceServices

class GitWorkspacePlugin : Plugin<Unit> {
  override val key: Plugin.Key<Unit> = GitWorkspacePlugin

  override fun ContributionScope.load(pluginScope: PluginScope) {
    // Exposes GitLockApi as a workspace service, giving the implementation the plugin scope.
    workspaceServices("git lock api") {
      register(remoteApiDescriptor<GitLockApi>(), GitLockApiImpl(pluginScope))
    }
    initializeGlobalEntities(this)
    registerGitReports(this)
    // Workers start last, after the service, global entities and reports are registered.
    launchWorkers()
  }

  companion object : Plugin.Key<Unit>
}
