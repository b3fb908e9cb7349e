/*
 * A Jackson bean mirroring a package.json: name, title, description, dependencies and a youtrack
 * block of attributes. When built from a persistent package, it records the minimal API version as
 * a caret range on the scripting API dependency. Reading the version back strips that range
 * prefix.
 */
package jetbrains.youtrack.scripts.packageJson

import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty

import java.util.HashMap

import jetbrains.youtrack.scripts.persistent.XdScriptPackage

class Pkg {
    @JsonProperty
    var name: String? = null

    @JsonProperty
    var title: String? = null

    @JsonProperty
    var description: String? = null

    @JsonProperty
    var dependencies: MutableMap<String, String> = HashMap()


    @JsonProperty("youtrack")
    var youTrackAttributes = YouTrackAttributes()

    /**
     * The no-argument constructor lets Jackson create the bean before setting its properties.
     */
    constructor()

    // dependency version without its leading range prefix, e.g. "^"
    @get:JsonIgnore
    val youtrackApiVersion: String?
        get() {
            val version = dependencies[JS_PACKAGE_NAME]
            if (version != null) {
                // Drops a leading range prefix, so "^1.0", "~1.0" and "1.0" all give "1.0"; a value of
                // one character or less gives null.
                return if (version.length > 1) version.trimStart('^', '~', '>', '<', '=') else null
            }
            // Without the API dependency there is no minimum version.
            return null
        }

    companion object {
        private val JS_PACKAGE_NAME = "@jetbrains/youtrack-scripting-api"
    }

    constructor(persistentPkg: XdScriptPackage) {
        name = persistentPkg.name
        title = persistentPkg.title
        youTrackAttributes.autoAttached = persistentPkg.autoAttach
        youTrackAttributes.readOnly = persistentPkg.readOnly

        // Falls back to the current API version when the package states none. For example, a null
        // minimal version with apiVersion "2.0" gives "^2.0".
        dependencies[JS_PACKAGE_NAME] = "^" + (persistentPkg.minimalApiVersion
                ?: XdScriptPackage.apiVersion)
    }
}
