// Stand-in for the host editor's API: the frontends and whether one has focus.
package fleet.common.frontend

import com.jetbrains.rhizomedb.Attr
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.LegacyEntity
import com.jetbrains.rhizomedb.impl.BaseEntity

class FrontendFocusedEntity(eid: Int) : BaseEntity(eid, FrontendFocusedEntity::class, true), LegacyEntity {
  var focused by focusedAttr

  companion object : EntityType<FrontendFocusedEntity>(FrontendFocusedEntity::class, ::FrontendFocusedEntity) {
    val focusedAttr = Attr<Boolean>()
  }
}
