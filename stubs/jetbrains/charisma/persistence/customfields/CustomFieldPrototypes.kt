// Stand-in for the host server's legacy custom field classes: field values on issues and the fields of projects.
package jetbrains.charisma.persistence.customfields

import com.jetbrains.teamsys.dnq.association.AssociationSemantics
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl
import jetbrains.charisma.customfields.complex.user.UserFieldType
import jetbrains.charisma.customfields.simple.common.SimpleCustomFieldType
import jetbrains.charisma.persistence.user.UserImpl
import jetbrains.charisma.plugins.CustomFieldType
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.query.And
import jetbrains.exodus.query.LinkEqual
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations
import jetbrains.youtrack.api.customfields.DetalizationLevel
import org.joda.time.Period

fun findProjectCustomField(project: Entity?, prototype: Entity): Entity? =
    QueryOperations.getFirst(QueryOperations.query(null, "ProjectCustomField", And(LinkEqual("project", project), LinkEqual("prototype", prototype))))

open class AbstractCustomFieldPrototypeImpl : BasePersistentClassImpl() {
    fun getId(prototype: Entity): String = prototype.toIdString()

    fun getType(prototype: Entity): CustomFieldType<*, *> = CustomFieldType.of(prototype)
}

class CustomFieldPrototypeImpl : AbstractCustomFieldPrototypeImpl() {
    fun getValue(issue: Entity, prototype: Entity): Any? {
        val type = getType(prototype)
        return when {
            type is SimpleCustomFieldType<*> -> PrimitiveAssociationSemantics.get(issue, getId(prototype), Any::class.java, null)
                ?.let { if (type.name == "period") Period.minutes(it as Int).normalizedStandard() else it }
            type.isMultiValue -> AssociationSemantics.getToMany(issue, getId(prototype))
            else -> AssociationSemantics.getToOne<Entity>(issue, getId(prototype))
        }
    }

    fun setValue(issue: Entity, value: Any?, prototype: Entity) {
        val id = getId(prototype)
        val type = getType(prototype)
        when {
            type is SimpleCustomFieldType<*> -> PrimitiveAssociationSemantics.set(issue, id, type.convert(value) as Comparable<*>?)
            type.isMultiValue -> {
                val values = (value as? Iterable<*> ?: listOfNotNull(value)).toList()
                DirectedAssociationSemantics.clearToMany(issue, id)
                values.forEach { DirectedAssociationSemantics.createToMany(issue, id, it as Entity) }
            }
            else -> DirectedAssociationSemantics.setToOne(issue, id, value as Entity?)
        }
    }

    fun getProjectCustomField(project: Entity?, prototype: Entity): Entity? = findProjectCustomField(project, prototype)

    fun isEnabledFor(issue: Entity, prototype: Entity) = findProjectCustomField(AssociationSemantics.getToOne<Entity>(issue, "project"), prototype) != null
}

fun interface ValueRenderer {
    fun getPresentation(value: Any?, level: DetalizationLevel): String?
}

class ProjectCustomFieldImpl : BasePersistentClassImpl() {
    fun assertCanBeEdited(field: Entity?) {
        checkNotNull(field) { "The custom field is not attached to the project of the issue" }
    }

    fun createValueFromStringSafe(value: String, field: Entity): Any? {
        val bundle = AssociationSemantics.getToOne<Entity>(field, "bundle")
        return when {
            bundle != null -> AssociationSemantics.getToMany(bundle, "children").firstOrNull { name(it) == value }
            CustomFieldType.of(prototype(field)) is UserFieldType -> UserImpl.findUser(value)
            else -> null
        }
    }

    fun getValueRenderer(field: Entity) = ValueRenderer { value, _ -> present(value) }

    fun getValueString(issue: Entity, field: Entity): String? = present(CustomFieldPrototypeImpl().getValue(issue, prototype(field)))

    fun setValueString(issue: Entity, value: String?, field: Entity) {
        val type = CustomFieldType.of(prototype(field))
        val converted = when {
            value == null -> null
            type is SimpleCustomFieldType<*> -> type.parse(value)
            else -> createValueFromStringSafe(value, field) ?: throw IllegalArgumentException("Unknown value $value")
        }
        assertCanBeEdited(field)
        CustomFieldPrototypeImpl().setValue(issue, converted, prototype(field))
    }

    private fun prototype(field: Entity) = AssociationSemantics.getToOne<Entity>(field, "prototype")

    private fun name(e: Entity): String? = PrimitiveAssociationSemantics.get(e, "name", String::class.java, null)

    private fun present(value: Any?): String? = when (value) {
        null -> null
        is Entity -> name(value) ?: PrimitiveAssociationSemantics.get(value, "fullName", String::class.java, null)
            ?: PrimitiveAssociationSemantics.get(value, "login", String::class.java, null) ?: value.toIdString()
        is Iterable<*> -> value.joinToString(", ") { present(it).orEmpty() }
        else -> value.toString()
    }
}
