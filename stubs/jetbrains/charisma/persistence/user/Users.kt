// Stand-in for the host server's users: the current user per thread, user lookup, groups and permissions.
package jetbrains.charisma.persistence.user

import com.jetbrains.teamsys.dnq.association.AssociationSemantics
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl
import jetbrains.charisma.plugins.GeneralUserProfile
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.query.PropertyEqual
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations
import jetbrains.youtrack.core.security.Permission
import org.apache.logging.log4j.ThreadContext

class CurrentUserProvider {
    private val user = ThreadLocal<Entity?>()

    fun get(): Entity? = user.get() ?: UserImpl.findUser("root")

    // the user's login is also the log context's "username", which the script log cache keeps
    fun set(value: Entity?) {
        user.set(value)
        if (value == null) ThreadContext.remove("username")
        else ThreadContext.put("username", PrimitiveAssociationSemantics.get(value, "login", String::class.java, null))
    }

    fun isPresent() = user.get() != null

    val generalProfile: GeneralUserProfile
        get() = GeneralUserProfile(get())
}

class UserImpl : BasePersistentClassImpl() {
    fun getVisibleUserGroupsSorted(user: Entity?): Iterable<Entity> =
        QueryOperations.queryGetAll("UserGroup").sortedBy { PrimitiveAssociationSemantics.get(it, "name", String::class.java, "") }

    fun hasPermission(permission: Permission, project: Entity?, user: Entity?): Boolean {
        if (user == null) return false
        val granted = (groupsOf(user) + user).flatMap {
            PrimitiveAssociationSemantics.get(it, "permissions", String::class.java, "").split(',').map(String::trim)
        }
        val shortName = project?.let { PrimitiveAssociationSemantics.get(it, "shortName", String::class.java, null) }
        return permission.name in granted || shortName != null && "${permission.name}@$shortName" in granted
    }

    companion object {
        @JvmStatic
        fun findUser(login: String): Entity? = QueryOperations.getFirst(QueryOperations.query(null, "User", PropertyEqual("login", login)))

        fun groupsOf(user: Entity): Set<Entity> =
            AssociationSemantics.getToMany(user, "groups").toSet() + QueryOperations.query(null, "UserGroup", PropertyEqual("allUsersGroup", true))
    }
}
