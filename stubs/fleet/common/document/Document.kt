// Stand-in for the host editor's API: open documents.
package fleet.common.document

import com.jetbrains.rhizomedb.Attr
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.impl.BaseEntity
import fleet.common.FileEntity

class DocumentEntity(eid: Int) : BaseEntity(eid, DocumentEntity::class, true) {
  var file by fileAttr

  companion object : EntityType<DocumentEntity>(DocumentEntity::class, ::DocumentEntity) {
    val fileAttr = Attr<FileEntity?>()
  }
}

fun DocumentEntity.getDocumentFileEntity() = file
