/*
 * Database entity pairing a unique string id with one coroutine mutex.
 */
package fleet.git.workspace

import com.jetbrains.rhizomedb.LegacyEntity
import com.jetbrains.rhizomedb.Unique
import kotlinx.coroutines.sync.Mutex

internal interface GitLockEntity : LegacyEntity {
  @Unique
  var id: String
  var mutex: Mutex
}
