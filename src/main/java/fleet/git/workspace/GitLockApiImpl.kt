package fleet.git.workspace

import com.jetbrains.rhizomedb.lookupOne
import fleet.git.protocol.GitLockApi
import fleet.kernel.change
import fleet.kernel.plugins.PluginScope
import kotlinx.coroutines.sync.Mutex

internal suspend fun getOrCreateLock(id: String): GitLockEntity {
  // Fast path outside a transaction, so an existing lock costs only a read and no change.
  val existing = lookupOne(GitLockEntity::id, id)
  if (existing != null) return existing
  else {
    return change {
      // look up again inside the transaction, the lock may have been created meanwhile
      lookupOne(GitLockEntity::id, id) ?: new(GitLockEntity::class) {
        this.id = id
        this.mutex = Mutex()
      }
    }
  }
}

/** Each id's lock is the mutex of its GitLockEntity. */
internal class GitLockApiImpl(pluginScope: PluginScope) : GitLockApi {
  override suspend fun lock(id: String) = getOrCreateLock(id).mutex.lock()

  override suspend fun unlock(id: String) = getOrCreateLock(id).mutex.unlock()
}
