// Stand-in for the host server's custom fields: a field type holding plain values of one Java class.
package jetbrains.charisma.customfields.simple.common

import jetbrains.charisma.plugins.CustomFieldType
import jetbrains.exodus.entitystore.Entity
import org.joda.time.Period

class SimpleCustomFieldType<T>(name: String, private val valueClass: Class<T>) : CustomFieldType<T, T>(name) {
    override fun accepts(issue: Entity, prototype: Entity, value: Any) = valueClass.isInstance(convert(value))

    fun parse(text: String): Any =
        if (valueClass == String::class.java) text else valueClass.getMethod("valueOf", String::class.java).invoke(null, text)

    // the stored form of a value: script numbers come as doubles, a whole one fits an integer field; a period is kept in minutes
    fun convert(value: Any?): Any? = when {
        value is Period && name == "period" -> value.toStandardMinutes().minutes
        value !is Number || valueClass.isInstance(value) -> value
        valueClass == Int::class.javaObjectType -> value.toInt().takeIf { it.toDouble() == value.toDouble() }
        valueClass == Long::class.javaObjectType -> value.toLong().takeIf { it.toDouble() == value.toDouble() }
        valueClass == Double::class.javaObjectType -> value.toDouble()
        else -> value
    }
}
