// Stand-in for the host server's plugins: custom field types by name and the user's general profile.
package jetbrains.charisma.plugins

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics
import jetbrains.charisma.customfields.complex.enumeration.multiEnumFieldType
import jetbrains.charisma.customfields.complex.enumeration.singleEnumFieldType
import jetbrains.charisma.customfields.complex.ownedField.multiOwnedFieldType
import jetbrains.charisma.customfields.complex.ownedField.singleOwnedFieldType
import jetbrains.charisma.customfields.complex.state.singleStateFieldType
import jetbrains.charisma.customfields.complex.user.UserFieldType
import jetbrains.charisma.customfields.complex.version.multiVersionFieldType
import jetbrains.charisma.customfields.complex.version.singleVersionFieldType
import jetbrains.charisma.customfields.simple.common.SimpleCustomFieldType
import jetbrains.charisma.persistent.xdApplicationMetaData
import jetbrains.exodus.entitystore.Entity
import org.joda.time.DateTimeZone

abstract class CustomFieldType<A, B>(val name: String) {
    val isMultiValue: Boolean
        get() = name.endsWith("[*]")

    fun canSetValue(issue: Entity, prototype: Entity, value: Any?): Boolean = when {
        value == null -> true
        isMultiValue && value is Iterable<*> -> value.all { it != null && accepts(issue, prototype, it) }
        else -> accepts(issue, prototype, value)
    }

    protected abstract fun accepts(issue: Entity, prototype: Entity, value: Any): Boolean

    companion object {
        private val all by lazy {
            listOf(singleEnumFieldType, multiEnumFieldType, singleOwnedFieldType, multiOwnedFieldType, singleStateFieldType,
                singleVersionFieldType, multiVersionFieldType, UserFieldType("user[1]"), UserFieldType("user[*]"),
                SimpleCustomFieldType("string", String::class.java), SimpleCustomFieldType("text", String::class.java),
                SimpleCustomFieldType("integer", Int::class.javaObjectType), SimpleCustomFieldType("float", Double::class.javaObjectType),
                SimpleCustomFieldType("date", Long::class.javaObjectType), SimpleCustomFieldType("date and time", Long::class.javaObjectType),
                SimpleCustomFieldType("period", Int::class.javaObjectType))
        }

        fun byName(name: String?): CustomFieldType<*, *> =
            all.firstOrNull { it.name == name } ?: throw IllegalArgumentException("Unknown custom field type $name")

        fun of(prototype: Entity) = byName(PrimitiveAssociationSemantics.get(prototype, "fieldType", String::class.java, null))
    }
}

class GeneralUserProfile(private val user: Entity?) {
    val dateFieldFormat: String?
        get() = user?.let { PrimitiveAssociationSemantics.get(it, "dateFieldFormat", String::class.java, null) }

    val timeZone: DateTimeZone
        get() = DateTimeZone.forID(user?.let { PrimitiveAssociationSemantics.get(it, "timeZoneId", String::class.java, null) }
            ?: xdApplicationMetaData.defaultTimeZoneId)
}
