// Stand-in for the host refactoring base for Kotlin refactorings: applies once and records itself by its class simple name.
package jetbrains.youtrack.refactoring

import jetbrains.charisma.persistent.ApplicationMetaDataImpl
import jetbrains.charisma.persistent.xdApplicationMetaData
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.youtrack.persistent.XdApplicationMetaData

abstract class XdRefactoring {
    abstract fun apply(meta: XdApplicationMetaData)

    fun markApplied() {
        val meta = xdApplicationMetaData.entity
        DnqUtils.getPersistentClassInstance<ApplicationMetaDataImpl>(meta, "ApplicationMetaData").saveAsAppliedRefactoring(javaClass.simpleName, meta)
    }
}
