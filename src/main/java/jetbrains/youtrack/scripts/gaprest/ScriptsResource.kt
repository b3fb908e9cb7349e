/*
 * Serves script entities over REST at admin/scripts, reading them from the transient entity store
 * through a root sequence resource configured by pairs taken from the constructor map. The access
 * checks fail unless the logged-in user holds the admin read or admin update app permission.
 */
package jetbrains.youtrack.scripts.gaprest

import jetbrains.charisma.persistent.loggedInUser
import jetbrains.charisma.persistent.security.assertAccess
import jetbrains.charisma.persistent.security.hasPermission
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.resource.XodusRootEntitySequenceResource
import jetbrains.youtrack.gaprest.transientEntityStore
import jetbrains.youtrack.gaprest.util.RestResourcesContainer
import javax.ws.rs.Path

@Path("admin/scripts")
class ScriptsResource(map: Map<String, String>) : XodusRootEntitySequenceResource(transientEntityStore, *RestResourcesContainer.interpretMappingAsPairs(map)) {

    public fun assertAccess() {
        assertAccess(loggedInUser.hasPermission(Permission.ADMIN_READ_APP))
    }

    public fun assertUpdateAccess() {
        // Updates need a separate permission, so read access alone does not allow changes.
        assertAccess(loggedInUser.hasPermission(Permission.ADMIN_UPDATE_APP))
    }

    // Only scripts flagged to be shown in the script list are exposed
    public override fun getAll(): Sequence<DatabaseEntity> = super.getAll().filter { (it as Script).showInScriptList }
}
