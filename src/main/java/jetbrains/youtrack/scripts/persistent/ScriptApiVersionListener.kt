/*
 * Reacts to XdScript changes before constraints are checked, passing the owning package to a
 * private check when a script is added or its text changes. That check may reset the package's API
 * version.
 */
package jetbrains.youtrack.scripts.persistent

import jetbrains.youtrack.persistent.listeners.GlobalXdListener
import kotlinx.dnq.util.hasChanges
import org.springframework.stereotype.Service

@Service
class ScriptApiVersionListener : GlobalXdListener<XdScript>() {

    override fun addedSyncBeforeConstraints(added: XdScript) = update(added.workflow)

    override fun updatedSyncBeforeConstraints(old: XdScript, current: XdScript) {
        // Edits to the name, title or other fields leave the package alone.
        if (current.hasChanges(XdScript::script)) {
            update(current.workflow)
        }
    }

    // Only existing, compatible packages whose minimal API version was not set explicitly get reset
    private fun update(pkg: XdScriptPackage) {
        if (pkg.isNew || pkg.hasChanges(XdScriptPackage::minimalApiVersion) || !pkg.isCompatible) return

        pkg.resetApiVersion()
    }
}
