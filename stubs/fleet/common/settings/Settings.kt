// Stand-in for the host editor's API: settings, read on the host that serves them.
package fleet.common.settings

import fleet.api.HostId
import fleet.common.topology.hostOrNull

class SettingKey<T>(val name: String, val default: T, val parse: (String) -> T)

fun <T> HostId.querySettingKeyOnHost(key: SettingKey<T>): T = hostOrNull(this)?.settings?.get(key.name)?.let(key.parse) ?: key.default
