// Stand-in for the host user entity: login, full name and project permission checks.
package jetbrains.youtrack.persistent

import jetbrains.charisma.persistence.user.UserImpl
import jetbrains.exodus.entitystore.Entity
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.youtrack.core.security.Permission
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.xdLink0_N
import kotlinx.dnq.xdStringProp

class XdUser(entity: Entity) : XdEntity(entity) {
    companion object : XdEntityType<XdUser>()

    var login by xdStringProp()
    var fullName by xdStringProp()
    var permissions by xdStringProp()
    val groups by xdLink0_N(XdUserGroup)

    val visibleName: String
        get() = fullName?.takeIf { it.isNotEmpty() } ?: login.orEmpty()

    fun hasPermissionInProject(permission: Permission, project: XdProject): Boolean =
        DnqUtils.getPersistentClassInstance<UserImpl>(entity, "User").hasPermission(permission, project.entity, entity)
}
