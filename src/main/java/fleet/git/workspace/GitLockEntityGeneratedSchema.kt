/*
 * Holds the two resolved attribute ids and serves as the factory that wraps each entity id in a
 * GitLockEntityGeneratedImpl.
 */
package fleet.git.workspace

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.impl.EntityFactory

public class GitLockEntityGeneratedSchema(
  public val idAttr: Long,
  public val mutexAttr: Long,
) : EntityFactory {
  override fun create(eid: Int, initialized: Boolean): Entity =
      GitLockEntityGeneratedImpl(eid, initialized, this)
}
