// Stand-in for the host saved search entity: a named search query of its owner.
package jetbrains.youtrack.persistent

import jetbrains.exodus.entitystore.Entity
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdStringProp

class XdSavedQuery(entity: Entity) : XdEntity(entity) {
    companion object : XdEntityType<XdSavedQuery>()

    var name by xdStringProp()
    var query by xdStringProp()
    var owner by xdLink0_1(XdUser)
}
