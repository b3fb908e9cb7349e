// Stand-in for the host issue tag entity: its name, owner and the group that sees it.
package jetbrains.youtrack.persistent

import jetbrains.exodus.entitystore.Entity
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdStringProp

class XdIssueTag(entity: Entity) : XdEntity(entity) {
    companion object : XdEntityType<XdIssueTag>()

    var name by xdStringProp()
    var owner by xdLink0_1(XdUser)
    var visibleForGroup by xdLink0_1(XdUserGroup)
}
