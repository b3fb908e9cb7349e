// Stand-in for the host project entity: names and the issue number counter.
package jetbrains.youtrack.persistent

import jetbrains.exodus.entitystore.Entity
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.xdLongProp
import kotlinx.dnq.xdStringProp

class XdProject(entity: Entity) : XdEntity(entity) {
    companion object : XdEntityType<XdProject>()

    var shortName by xdStringProp()
    var name by xdStringProp()
    private var lastIssueNumber by xdLongProp()

    fun nextIssueNumber(): Long {
        lastIssueNumber += 1
        return lastIssueNumber
    }
}
