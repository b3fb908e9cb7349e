// Stand-in for the host server's custom fields: a bundle of field values and the values themselves.
package jetbrains.charisma.customfields.persistence.fields

import com.jetbrains.teamsys.dnq.association.AssociationSemantics
import jetbrains.exodus.entitystore.Entity
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.asQuery
import kotlinx.dnq.xdStringProp

class XdFieldBundle<T>(entity: Entity) : XdEntity(entity) {
    companion object : XdEntityType<XdFieldBundle<*>>()

    val name by xdStringProp()
    val children: XdQuery<XdField>
        get() = AssociationSemantics.getToMany(entity, "children").asQuery(XdField)
}

class XdField(entity: Entity) : XdEntity(entity) {
    companion object : XdEntityType<XdField>()

    val name by xdStringProp()
}
