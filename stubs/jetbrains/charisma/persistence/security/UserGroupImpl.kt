// Stand-in for the host server's user groups: their legacy class, lookup by name and the name of the all-users group.
package jetbrains.charisma.persistence.security

import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.query.PropertyEqual
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations
import jetbrains.youtrack.api.l10n.localizer

class UserGroupImpl : BasePersistentClassImpl() {
    companion object {
        @JvmStatic
        fun findUserGroup(name: String): Entity? = QueryOperations.getFirst(QueryOperations.query(null, "UserGroup", PropertyEqual("name", name)))

        @JvmStatic
        fun getAllUsersGroupNameInLocale(): String = localizer.localizedMsg("UserGroup.All_Users")
    }
}
