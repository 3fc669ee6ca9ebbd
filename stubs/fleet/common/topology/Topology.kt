// Stand-in for the host editor's API: the hosts of the workspace and their services.
package fleet.common.topology

import fleet.api.HostId
import fleet.rpc.RemoteApiDescriptor
import kotlin.reflect.KClass

interface HostService {
  val hostId: HostId
}

fun HostService.getServingHostId() = hostId

class Host(val id: HostId, val settings: Map<String, String>, val services: List<HostService>)

var hosts = mapOf<HostId, Host>()

fun hostOrNull(hostId: HostId) = hosts[hostId]

fun <T : Any> Host.service(api: KClass<T>): T? = services.filterIsInstance(api.java).firstOrNull()

class ServiceRegistry {
  val services = HashMap<KClass<*>, Any>()
}

fun <T : Any> ServiceRegistry.register(descriptor: RemoteApiDescriptor<T>, impl: T) {
  services[descriptor.api] = impl
}
