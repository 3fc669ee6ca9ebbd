// Stand-in for the host editor's API: the workspace's services; each workspace start makes new ones.
package fleet.workspace.topology

import fleet.common.topology.ServiceRegistry

var workspace = ServiceRegistry()

fun workspaceServices(name: String, body: ServiceRegistry.() -> Unit) = workspace.body()
