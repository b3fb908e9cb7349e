// Stand-in for the host server's issue tags: the tags a user may see.
package jetbrains.charisma.smartui.persistent

import com.jetbrains.teamsys.dnq.association.AssociationSemantics
import jetbrains.charisma.persistence.user.UserImpl
import jetbrains.exodus.entitystore.Entity

object IssueTagImpl {
    @JvmStatic
    fun getAllVisibleTagsUnsorted(user: Entity, candidates: Iterable<Entity>): Iterable<Entity> {
        val groups = UserImpl.groupsOf(user)
        return candidates.filter { AssociationSemantics.getToOne<Entity>(it, "owner") == user || AssociationSemantics.getToOne<Entity>(it, "visibleForGroup") in groups }
    }
}
