/*
 * Stores a script package as a persistent entity holding its name, version, flags, update info and
 * the child scripts linked back through XdScript::workflow. Export, zipping, access checks and MPS
 * queries are all passed to mpsType together with the underlying entity. The companion creates
 * packages with version 0 and the running application's version as their minimal API version. It
 * also finds packages by name. isCompatible checks the stored minimal version's build number
 * against the running build.
 */
package jetbrains.youtrack.scripts.persistent

import java.io.File

import jetbrains.charisma.persistent.loggedInUser
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.config.centralManager
import jetbrains.youtrack.core.legacy.XdLegacyEntityType
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.persistent.XdUser
import jetbrains.youtrack.scripts.persistence.WorkflowImpl

import kotlinx.dnq.XdEntity
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.filter
import kotlinx.dnq.toXd
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdChildren0_N
import kotlinx.dnq.xdDateTimeProp
import kotlinx.dnq.xdIntProp
import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdRequiredIntProp
import kotlinx.dnq.xdStringProp

import mu.KLoggable
import mu.KLogger

class XdScriptPackage(entity: Entity) : XdEntity(entity) {

    companion object : XdLegacyEntityType<WorkflowImpl, XdScriptPackage>(), KLoggable {
        override val logger: KLogger = logger()

        /**
         * If several packages share the name, whichever the query yields first is returned; no
         * match gives null.
         */
        fun find(name: String): XdScriptPackage? {
            return XdScriptPackage.filter { it.name eq name }.asSequence().firstOrNull()
        }

        /**
         * Joins application version and build with a dot, e.g. version "2.1" and build "500" give
         * "2.1.500".
         */
        val apiVersion: String
            get() = "${centralManager.appicationVersion}.${centralManager.appicationBuild}"

        override fun new(init: XdScriptPackage.() -> Unit): XdScriptPackage {
            // Defaults are set before init runs, so a caller's init block can override version or
            // minimalApiVersion.
            return super.new {
                version = 0
                resetApiVersion()
                init()
            }
        }
    }

    /**
     * Script package name
     */
    var name by xdStringProp()

    /**
     * Version
     */
    var version by xdRequiredIntProp()

    /**
     * Title
     */
    var title by xdStringProp()

    /**
     * Attach automatically
     */
    var autoAttach by xdBooleanProp()

    /**
     * Allow package Scripts update
     */
    var allowAutoUpdate by xdBooleanProp()

    /**
     * Make package Scripts unmodifiable
     */
    var readOnly by xdBooleanProp()

    /**
     * Origin Scripts count
     */
    var originalScriptsCount by xdIntProp()

    var updated by xdDateTimeProp()

    var updatedBy by xdLink0_1(XdUser)

    var minimalApiVersion by xdStringProp()

    val rules by xdChildren0_N(XdScript::workflow)

    /**
     * Is MPS package
     */
    val isMpsPackage: Boolean
        get() = this.mpsType.isMpsPackage(entity)

    /**
     * Compares the build number of the minimal API version with the application build
     */
    val isCompatible: Boolean
        get() {
            if (minimalApiVersion != null) {
                val minimalVersion = minimalApiVersion!!
                // Only the text after the last dot is read as the build number, e.g. "2.1.500"
                // yields 500; with no dot the package counts as compatible.
                val buildNumberIdx = minimalVersion.lastIndexOf(".")
                if (buildNumberIdx >= 0) {
                    try {
                        // A non-numeric build in either the stored version or the application
                        // build throws NumberFormatException, which is swallowed, so the result
                        // falls through to true.
                        val buildNumber = minimalVersion.substring(buildNumberIdx + 1).toInt()
                        val currentBuild = centralManager.appicationBuild.toInt()
                        // With stored build 500 and running build 450 this returns false; equal or
                        // lower builds pass.
                        if (buildNumber > currentBuild) {
                            return false
                        }
                    } catch (ex: NumberFormatException) {
                        //ignore
                    }
                }
            }
            return true
        }

    /**
     * Is unmodified predefined package
     */
    val isPredefinedUnmodified: Boolean
        get() = this.mpsType.isPredefinedUnmodified(entity)

    /**
     * Export package to base64 string
     */
    fun toBase64String(): String {
        return mpsType.toBase64String(entity)
    }

    /**
     * Is current user can do operation on workflow
     *
     * @param operation operation
     * @param user      user
     * @return true if operation is allowed
     */
    fun isAccessible(operation: Operation, user: XdUser = loggedInUser.toXd()): Boolean {
        // Access is granted exactly when mpsType reports no denial message.
        return mpsType.getAccessMessage(user.entity, operation, this.entity) == null
    }

    fun zipToFile(file: File) {
        return mpsType.zip(file, this.entity)
    }

    fun resetApiVersion() {
        val newVersion = apiVersion
        // Logs at warn level on every call, including each package creation through new.
        logger.warn { "Reset version for workflow $name from $minimalApiVersion to $newVersion" }
        minimalApiVersion = newVersion
    }
}
