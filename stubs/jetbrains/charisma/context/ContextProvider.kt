// Stand-in for the host server's request context: whether an issue is a draft being created.
package jetbrains.charisma.context

import com.jetbrains.teamsys.dnq.association.AssociationSemantics
import jetbrains.exodus.entitystore.Entity

object ContextProvider {
    @JvmStatic
    fun getContext() = this

    fun isNewDraft(issue: Entity) = AssociationSemantics.getToOne<Entity>(issue, "draftOwner") != null
}
