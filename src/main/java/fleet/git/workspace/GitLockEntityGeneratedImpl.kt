/*
 * Backs each GitLockEntity property with a database attribute: getters read the value stored under
 * the attribute id held by the schema through RTget and cast it, while setters write it through
 * RTset.
 */
package fleet.git.workspace

import com.jetbrains.rhizomedb.impl.BaseEntity
import com.jetbrains.rhizomedb.impl.RTget
import com.jetbrains.rhizomedb.impl.RTset
import kotlinx.coroutines.sync.Mutex

internal class GitLockEntityGeneratedImpl(
  eid: Int,
  initialized: Boolean,
  val entitySchema: GitLockEntityGeneratedSchema,
) : BaseEntity(eid, GitLockEntity::class, initialized),
    GitLockEntity {
  override var id: String
    get() = RTget(entitySchema.idAttr) as String
    set(value) {
      RTset(entitySchema.idAttr, value)
    }
  override var mutex: Mutex
    get() = RTget(entitySchema.mutexAttr) as Mutex
    set(value) {
      RTset(entitySchema.mutexAttr, value)
    }
}
