// Stand-in for the host server's issue links: directed links of a link type, stored as issue-to-issue links.
package jetbrains.charisma.links.persistent

import com.jetbrains.teamsys.dnq.association.AssociationSemantics
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics
import com.jetbrains.teamsys.dnq.association.UndirectedAssociationSemantics
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl
import jetbrains.exodus.database.TransientEntity
import jetbrains.exodus.entitystore.Entity
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations

enum class LinkDirection { OUTWARD, INWARD, BOTH }

class DirectedLink(val direction: LinkDirection, val prototype: Entity) {
    internal val linkName: String
        get() = name(direction)
    internal val oppositeName: String
        get() = name(if (direction == LinkDirection.OUTWARD) LinkDirection.INWARD else if (direction == LinkDirection.INWARD) LinkDirection.OUTWARD else direction)

    private fun name(d: LinkDirection) = "link." + prototype.toIdString() + if (d == LinkDirection.BOTH) "" else "." + d.name.lowercase()
}

class IssueLinkPrototypeImpl : BasePersistentClassImpl() {
    fun getDirectedLink(direction: LinkDirection, prototype: Entity) = DirectedLink(direction, prototype)

    fun link(from: Entity, to: Entity, prototype: Entity) =
        outward(prototype).let { UndirectedAssociationSemantics.createManyToMany(from, it.linkName, it.oppositeName, to) }

    fun unlink(from: Entity, to: Entity, prototype: Entity) =
        outward(prototype).let { UndirectedAssociationSemantics.removeManyToMany(from, it.linkName, it.oppositeName, to) }

    fun getSourceToTargetPresentation(prototype: Entity) = text(prototype, "localizedSourceToTarget") ?: text(prototype, "sourceToTarget")

    fun getTargetToSourcePresentation(prototype: Entity) = text(prototype, "localizedTargetToSource") ?: text(prototype, "targetToSource")

    fun copyIssueLinksTo(from: Entity, to: Entity) {
        for (prototype in QueryOperations.queryGetAll("IssueLinkPrototype")) {
            val out = outward(prototype)
            AssociationSemantics.getToMany(from, out.linkName).toList().forEach { link(to, it, prototype) }
            if (out.direction == LinkDirection.OUTWARD) {
                AssociationSemantics.getToMany(from, out.oppositeName).toList().forEach { link(it, to, prototype) }
            }
        }
    }

    private fun outward(prototype: Entity) =
        DirectedLink(if (PrimitiveAssociationSemantics.get(prototype, "directed", Boolean::class.javaObjectType, false)) LinkDirection.OUTWARD else LinkDirection.BOTH, prototype)

    private fun text(prototype: Entity, property: String): String? = PrimitiveAssociationSemantics.get(prototype, property, String::class.java, null)
}

object IssueLinkPrototypeUtil {
    @JvmStatic
    fun getLinkedIssues(issue: Entity, link: DirectedLink): Iterable<Entity> = AssociationSemantics.getToMany(issue, link.linkName)

    @JvmStatic
    fun getAddedLinkedIssues(issue: Entity, link: DirectedLink): Iterable<Entity> = (issue as TransientEntity).getAddedLinks(link.linkName)

    @JvmStatic
    fun getRemoveLinkedIssues(issue: Entity, link: DirectedLink): Iterable<Entity> = (issue as TransientEntity).getRemovedLinks(link.linkName)

    @JvmStatic
    fun clearLinks(issue: Entity, link: DirectedLink) = UndirectedAssociationSemantics.clearManyToMany(issue, link.linkName, link.oppositeName)
}
