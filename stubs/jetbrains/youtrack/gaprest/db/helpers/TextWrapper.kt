// Stand-in for the host REST layer's text field: on a store-backed entity it keeps the value as a blob string (a request body's value first).
package jetbrains.youtrack.gaprest.db.helpers

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

open class TextWrapper<T>(private val inner: ReadWriteProperty<T, String?>) : ReadWriteProperty<T, String?> {
    override fun getValue(thisRef: T, property: KProperty<*>): String? =
        if (thisRef is DatabaseEntity && property.name in thisRef.given) thisRef.given[property.name] as String?
        else if (thisRef is DatabaseEntity) PrimitiveAssociationSemantics.getBlobAsString(thisRef.entity, property.name)
        else inner.getValue(thisRef, property)

    override fun setValue(thisRef: T, property: KProperty<*>, value: String?) {
        if (thisRef is DatabaseEntity) PrimitiveAssociationSemantics.setBlobWithFixedNewlines(thisRef.entity, property.name, value)
        else inner.setValue(thisRef, property, value)
    }
}
