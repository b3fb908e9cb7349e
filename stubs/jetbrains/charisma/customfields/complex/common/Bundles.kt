// Stand-in for the host server's custom fields: bundle field types and the bundle links of fields and defaults.
package jetbrains.charisma.customfields.complex.common

import com.jetbrains.teamsys.dnq.association.AssociationSemantics
import jetbrains.charisma.customfields.persistence.XdProjectCustomField
import jetbrains.charisma.customfields.persistence.fields.XdFieldBundle
import jetbrains.charisma.persistence.customfields.findProjectCustomField
import jetbrains.charisma.plugins.CustomFieldType
import jetbrains.exodus.entitystore.Entity
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.xdLink0_1

class BundleCustomFieldType<T>(name: String) : CustomFieldType<T, T>(name) {
    override fun accepts(issue: Entity, prototype: Entity, value: Any): Boolean {
        val field = findProjectCustomField(AssociationSemantics.getToOne<Entity>(issue, "project"), prototype)
        val bundle = field?.let { AssociationSemantics.getToOne<Entity>(it, "bundle") } ?: return false
        return AssociationSemantics.getToMany(bundle, "children").contains(value)
    }
}

class XdBundleProjectCustomField(entity: Entity) : XdProjectCustomField(entity) {
    companion object : XdEntityType<XdBundleProjectCustomField>()

    val bundle by xdLink0_1(XdFieldBundle)
}

class XdBundleCustomFieldDefaults(entity: Entity) : XdEntity(entity) {
    companion object : XdEntityType<XdBundleCustomFieldDefaults>()

    val bundle by xdLink0_1(XdFieldBundle)
}
