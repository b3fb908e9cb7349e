/*
 * Exposes a stored workflow script entity over the REST layer. Reads of the script text go through
 * a shared wrapper that serves the bundled scripting API stubs for one fixed script name. Updates
 * check the read-only flag before copying the editable fields. Log entries come from a cache keyed
 * by the entity id and are served through ScriptLogResourceFactory.
 */
package jetbrains.youtrack.scripts.gaprest

import jetbrains.charisma.persistent.getLoggedInUser
import jetbrains.charisma.persistent.security.hasPermission
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.Secured
import jetbrains.gap.resource.apply
import jetbrains.gap.resource.metadata.boolean
import jetbrains.gap.resource.metadata.readOnlyDelegate
import jetbrains.gap.resource.metadata.simple
import jetbrains.gap.resource.metadata.string_required
import jetbrains.mps.webr.runtime.util.ApplicationManager
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.gaprest.db.helpers.TextWrapper
import jetbrains.youtrack.gaprest.db.util.XdDatabaseEntity
import jetbrains.youtrack.gaprest.exception.LocalizedBadRequestException
import jetbrains.youtrack.scripts.log.getScriptLogCache
import jetbrains.youtrack.scripts.persistent.XdScript

import kotlinx.dnq.toXd

import kotlin.reflect.KProperty

open class Script : XdDatabaseEntity<XdScript>(), Secured {

    companion object {
        val JS_STUBS_SCRIPT_NAME = "@jetbrains/youtrack-scripting-api/entities"

        // The scripting API entities script is served from the bundled JS stubs instead of the stored text
        val scriptWrapper = object : TextWrapper<Script>(simple()) {
            override fun getValue(thisRef: Script, property: KProperty<*>): String? {
                // Every other script falls through to the stored text that the base wrapper reads.
                return if (thisRef.xdEntity.fullName.toString() != JS_STUBS_SCRIPT_NAME) {
                    super.getValue(thisRef, property)
                } else {
                    yDataLoader.workflowJsStubs
                }
            }
        }
    }

    override val xdEntity: XdScript
        get() = entity.toXd()

    var name by string_required()
    var description by doCreateTextWrapper()
    var script by doCreateNullableDelegate { scriptWrapper }
    open val readOnly by boolean()
    /**
     * This is always true here, but subclasses may override it to hide a script.
     */
    open val showInScriptList: Boolean
        get() = true

    /**
     * The logs property calls getLogEntries with no starting point, so it asks the cache for
     * unfiltered events.
     */
    open val logs by readOnlyDelegate(ScriptLogResourceFactory) { getLogEntries() }

    override fun updateFrom(that: Entity) {
        // In debug mode even read-only scripts can be edited; otherwise the request fails before
        // any field is copied.
        if (readOnly && !ApplicationManager.isDebugMode()) throw LocalizedBadRequestException("WorkflowRule.rule_is_readonly")
        super.updateFrom(that)
        // Only these three properties are taken from the incoming entity, after the base class has
        // applied its own update.
        listOf(
            Script::name,
            Script::description,
            Script::script
        ).forEach { apply(this, that, it) }
    }

    /**
     * Reading needs ADMIN_READ_APP for the logged-in user, and updating needs ADMIN_UPDATE_APP.
     */
    open fun canAccess() = getLoggedInUser().hasPermission(Permission.ADMIN_READ_APP)

    open fun canUpdate() = getLoggedInUser().hasPermission(Permission.ADMIN_UPDATE_APP)

    /**
     * from is passed to the cache unchanged; the log sub-resource supplies it from a timestamp
     * parsed out of the query.
     */
    internal fun getLogEntries(from: Long? = null): List<ScriptLogEntry> =
        getScriptLogCache().getEvents(entity.id, from).map { ScriptLogEntry(it) }
}
