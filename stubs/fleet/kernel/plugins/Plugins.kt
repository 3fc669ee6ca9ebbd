// Stand-in for the host editor's API: plug-ins, what they contribute, and their workers.
package fleet.kernel.plugins

import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.store
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

interface Plugin<T> {
  val key: Key<T>

  fun ContributionScope.load(pluginScope: PluginScope)

  interface Key<T>
}

/** The plug-in's coroutine scope. */
class PluginScope(scope: CoroutineScope) : CoroutineScope by scope

class ContributionScope(val pluginScope: PluginScope) {
  fun register(entityType: EntityType<*>) {
    store.registered += entityType
  }
}

fun ContributionScope.worker(name: String, body: suspend CoroutineScope.() -> Unit) {
  pluginScope.launch(CoroutineName(name), block = body)
}
