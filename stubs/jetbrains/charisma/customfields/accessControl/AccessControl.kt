// Stand-in for the host server's custom fields: access-control domains and per-class/property access entries.
package jetbrains.charisma.customfields.accessControl

enum class AccessControlDomain { WORKFLOW, IMPORT }

class ClassAccessControl(val className: String) {
    var description: String? = null
    var propertiesAccessControl: List<PropertyAccessControl> = emptyList()
}

class PropertyAccessControl(
    val name: String,
    val domain: AccessControlDomain,
    val description: String? = null,
    val ignoreInJs: Boolean = false,
    val ignoreInXml: Boolean = false,
    val since: String? = null,
    val readOnly: Boolean = false
)
