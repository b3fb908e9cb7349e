// Stand-in for the host issue link type entity.
package jetbrains.youtrack.persistent

import jetbrains.exodus.entitystore.Entity
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdStringProp

class XdIssueLinkPrototype(entity: Entity) : XdEntity(entity) {
    companion object : XdEntityType<XdIssueLinkPrototype>()

    var name by xdStringProp()
    var sourceToTarget by xdStringProp()
    var targetToSource by xdStringProp()
    var localizedSourceToTarget by xdStringProp()
    var localizedTargetToSource by xdStringProp()
    var directed by xdBooleanProp()
}
