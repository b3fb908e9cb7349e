// Stand-in for the host issue tag entity.
package jetbrains.youtrack.persistent

import jetbrains.exodus.entitystore.Entity
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.xdStringProp

class XdIssueTag(entity: Entity) : XdEntity(entity) {
    companion object : XdEntityType<XdIssueTag>()

    var name by xdStringProp()
}
