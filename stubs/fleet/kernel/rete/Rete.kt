// Stand-in for the host editor's API: reactive queries over the entity database, evaluated again
// after each change.
package fleet.kernel.rete

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.byEntityType
import com.jetbrains.rhizomedb.store
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

class Query<T>(val matches: () -> List<T>)

fun <E : Entity> each(type: EntityType<E>) = Query { byEntityType(type.kClass) }

fun <T> Query<T>.filter(predicate: (T) -> Boolean) = Query { matches().filter(predicate) }

fun <T, R : Any> Query<T>.mapNotNull(transform: (T) -> R?) = Query { matches().mapNotNull(transform) }

/** Calls [body] with the matches that appeared since the last call, now and after each change. */
private suspend fun <T> Query<T>.onChange(body: suspend (appeared: Set<T>, left: Set<T>) -> Unit): Nothing {
  var current = emptySet<T>()
  store.version.collect {
    val now = matches().toSet()
    body(now - current, current - now)
    current = now
  }
}

/** A child coroutine for each match, cancelled when the match leaves the result. */
suspend fun <T> Query<T>.launchOnEach(body: suspend CoroutineScope.(T) -> Unit): Nothing = coroutineScope {
  val jobs = HashMap<T, Job>()
  onChange { appeared, left ->
    left.forEach { jobs.remove(it)?.cancel() }
    appeared.forEach { jobs[it] = launch { body(it) } }
  }
}

/** [body] once for each match that appears. */
suspend fun <T> Query<T>.collect(body: suspend (T) -> Unit): Nothing = onChange { appeared, _ -> appeared.forEach { body(it) } }
