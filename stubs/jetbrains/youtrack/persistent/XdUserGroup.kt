// Stand-in for the host user group entity.
package jetbrains.youtrack.persistent

import jetbrains.exodus.entitystore.Entity
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdStringProp

class XdUserGroup(entity: Entity) : XdEntity(entity) {
    companion object : XdEntityType<XdUserGroup>()

    var name by xdStringProp()
    var allUsersGroup by xdBooleanProp()
    var addNewUser by xdBooleanProp()
}
