/*
 * Persistent entity for one script held in an XdScriptPackage; its full name and predefined status
 * are worked out from the raw entity by the legacy type on each read.
 */
package jetbrains.youtrack.scripts.persistent

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.XdLegacyEntityType
import jetbrains.youtrack.scripts.persistence.ScriptFullName
import jetbrains.youtrack.scripts.persistence.ScriptImpl
import kotlinx.dnq.XdEntity
import kotlinx.dnq.xdBlobStringProp
import kotlinx.dnq.xdLongProp
import kotlinx.dnq.xdParent
import kotlinx.dnq.xdStringProp

open class XdScript(entity: Entity) : XdEntity(entity) {
    companion object : XdLegacyEntityType<ScriptImpl, XdScript>()

    /**
     * Read-only here, because the link is owned by the package's rules collection.
     */
    val workflow: XdScriptPackage by xdParent(XdScriptPackage::rules)
    var name by xdStringProp()
    /**
     * ScriptApiVersionListener watches this property for changes.
     */
    var script by xdBlobStringProp()
    var description by xdBlobStringProp()
    var title by xdStringProp()
    var originalHash by xdStringProp()
    var updated by xdLongProp()

    val isPredefinedUnmodified: Boolean get() = mpsType.isPredefinedUnmodified(entity)

    val fullName: ScriptFullName get() = mpsType.getFullName(entity)
}
