// Stand-in for the host server's custom fields: prototypes, the fields attached to projects and XdProject.fields.
package jetbrains.charisma.customfields.persistence

import com.jetbrains.teamsys.dnq.association.AssociationSemantics
import jetbrains.charisma.customfields.complex.common.XdBundleCustomFieldDefaults
import jetbrains.charisma.plugins.CustomFieldType
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.query.LinkEqual
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations
import jetbrains.youtrack.persistent.XdProject
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.toXd
import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdStringProp

class XdCustomFieldPrototype(entity: Entity) : XdEntity(entity) {
    companion object : XdEntityType<XdCustomFieldPrototype>()

    val name by xdStringProp()
    val localizedName by xdStringProp()
    val defaults by xdLink0_1(XdBundleCustomFieldDefaults)
    val type: CustomFieldType<*, *>
        get() = CustomFieldType.of(entity)
    val id: String
        get() = entity.toIdString()
}

open class XdProjectCustomField(entity: Entity) : XdEntity(entity) {
    companion object : XdEntityType<XdProjectCustomField>()

    val prototype: XdCustomFieldPrototype
        get() = AssociationSemantics.getToOne<Entity>(entity, "prototype").toXd()
}

val XdProject.fields: List<XdProjectCustomField>
    get() = QueryOperations.query(null, "ProjectCustomField", LinkEqual("project", entity)).map { it.toXd<XdProjectCustomField>() }
