/*
 * Migration that, for each script package whose name begins with the workflow prefix, sets
 * allowAutoUpdate to whether the package is still predefined and unmodified.
 */
package jetbrains.youtrack.scripts.refactoring

import jetbrains.youtrack.core.legacy.flush
import jetbrains.youtrack.persistent.XdApplicationMetaData
import jetbrains.youtrack.refactoring.XdRefactoring
import jetbrains.youtrack.scripts.persistent.XdScriptPackage
import kotlinx.dnq.query.toList

class RefactoringRecalculateAllowAutoUpdate : XdRefactoring() {

    override fun apply(meta: XdApplicationMetaData) {
        XdScriptPackage.all().toList().forEach { pkg ->
            if (pkg.name?.startsWith("@jetbrains/youtrack-workflow-") == true) {
                pkg.allowAutoUpdate = pkg.isPredefinedUnmodified
                flush()
            }
        }
        markApplied()
    }
}
