// Stand-in for the host server's user groups: their legacy class, lookup by name and the name of the all-users group.
package jetbrains.charisma.persistence.security

import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.query.PropertyEqual
import jetbrains.mps.internationalization.runtime.Localizer
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations

class UserGroupImpl : BasePersistentClassImpl() {
    companion object {
        @JvmStatic
        fun findUserGroup(name: String): Entity? = QueryOperations.getFirst(QueryOperations.query(null, "UserGroup", PropertyEqual("name", name)))

        @JvmStatic
        fun getAllUsersGroupNameInLocale(): String = (ServiceLocator.getBean("localizer") as Localizer).localizedMsg("UserGroup.All_Users")
    }
}
