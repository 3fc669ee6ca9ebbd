/*
 * Registers the GitLockEntity schema with the database and returns the factory that builds its
 * entity instances. It records LegacyEntity and GitLockEntity as superclasses, links each property
 * to its attribute when one is already known, declares both attributes under fully qualified
 * names, and finally resolves their attribute ids into a GitLockEntityGeneratedSchema.
 */
package fleet.git.workspace

import com.jetbrains.rhizomedb.LegacyEntity
import com.jetbrains.rhizomedb.impl.EntityFactory
import com.jetbrains.rhizomedb.impl.RTSchemaConstructor
import com.jetbrains.rhizomedb.impl.RTaddPropertyToAttribute
import com.jetbrains.rhizomedb.impl.RTdeclareAttribute
import com.jetbrains.rhizomedb.impl.RTfindAttribute
import com.jetbrains.rhizomedb.impl.RTsuperclass
import com.jetbrains.rhizomedb.impl.SchemaBuilder
import com.jetbrains.rhizomedb.impl.SchemaRegistrar

public object GitLockEntityGeneratedRegistrar : SchemaRegistrar {
  override fun SchemaBuilder.registerSchema(): EntityFactory {
    RTsuperclass(LegacyEntity::class)
    RTsuperclass(GitLockEntity::class)
    RTfindAttribute(GitLockEntity::id)?.also {
      RTaddPropertyToAttribute(it, GitLockEntity::id)
    }
    RTfindAttribute(GitLockEntity::mutex)?.also {
      RTaddPropertyToAttribute(it, GitLockEntity::mutex)
    }
    RTdeclareAttribute(GitLockEntity::id,
        "fleet.git.workspace.GitLockEntity/id",
        RTSchemaConstructor(false, false, false, true, false, false, true, false))
    RTdeclareAttribute(GitLockEntity::mutex,
        "fleet.git.workspace.GitLockEntity/mutex",
        RTSchemaConstructor(false, false, false, false, false, false, true, false))
    // The non-null assertions here depend on the two declarations just above having run first,
    // which is why this lookup comes last.
    return GitLockEntityGeneratedSchema(RTfindAttribute(GitLockEntity::id)!!.toLong(),
        RTfindAttribute(GitLockEntity::mutex)!!.toLong())
  }
}
