// Stand-in for the host server's security checks: user permissions and access assertions.
package jetbrains.charisma.persistent.security

import jetbrains.charisma.persistence.user.UserImpl
import jetbrains.exodus.entitystore.Entity
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.youtrack.core.security.Permission
import javax.ws.rs.ForbiddenException

fun Entity.hasPermission(permission: Permission): Boolean =
    DnqUtils.getPersistentClassInstance<UserImpl>(this, "User").hasPermission(permission, null, this)

fun assertAccess(allowed: Boolean) {
    if (!allowed) throw ForbiddenException()
}
