// Stand-in for the host server's custom fields: a field type holding plain values of one Java class.
package jetbrains.charisma.customfields.simple.common

import jetbrains.charisma.plugins.CustomFieldType
import jetbrains.exodus.entitystore.Entity

class SimpleCustomFieldType<T>(name: String, private val valueClass: Class<T>) : CustomFieldType<T, T>(name) {
    override fun accepts(issue: Entity, prototype: Entity, value: Any) = valueClass.isInstance(value)

    fun parse(text: String): Any =
        if (valueClass == String::class.java) text else valueClass.getMethod("valueOf", String::class.java).invoke(null, text)
}
