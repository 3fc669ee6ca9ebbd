// Stand-in for the host editor's API: changes to the entity database, one at a time.
package fleet.kernel

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.store
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

private val changes = Mutex()

/** Runs [body] as a change; when it ends, the queries see the new state. */
fun <T> shared(body: ChangeScope.() -> T): T {
  try {
    return ChangeScope.body()
  }
  finally {
    store.version.value++
  }
}

suspend fun <T> change(body: ChangeScope.() -> T): T = changes.withLock { shared(body) }

/** Suspends until [predicate] holds, checked now and after each change. */
suspend fun waitFor(predicate: () -> Boolean) {
  store.version.first { predicate() }
}
