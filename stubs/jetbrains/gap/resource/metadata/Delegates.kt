// Stand-in for the host REST framework's field delegates: they read and write the same-named property of the backing entity.
package jetbrains.gap.resource.metadata

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics
import jetbrains.exodus.entitystore.Entity
import jetbrains.gap.resource.components.ReadOnlyResourceFactory
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import javax.ws.rs.BadRequestException
import kotlin.properties.ReadOnlyProperty
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

@Suppress("UNCHECKED_CAST")
private fun <V> stored(required: Boolean = false, read: (Entity, String) -> V) = object : ReadWriteProperty<Any?, V> {
    override fun getValue(thisRef: Any?, property: KProperty<*>): V = (thisRef as DatabaseEntity).let {
        if (property.name !in it.given) read(it.entity, property.name)
        // a required value that a request body gives as null is a bad request
        else if (required && it.given[property.name] == null) throw BadRequestException("The value of ${property.name} is required")
        else it.given[property.name] as V
    }

    override fun setValue(thisRef: Any?, property: KProperty<*>, value: V) {
        PrimitiveAssociationSemantics.set((thisRef as DatabaseEntity).entity, property.name, value as Comparable<*>?)
    }
}

fun string_required(): ReadWriteProperty<Any?, String> =
    stored(true) { e, p -> PrimitiveAssociationSemantics.get(e, p, String::class.java, null) as String }

fun boolean(): ReadWriteProperty<Any?, Boolean> =
    stored { e, p -> PrimitiveAssociationSemantics.get(e, p, Boolean::class.javaObjectType, false) }

@Suppress("UNCHECKED_CAST")
fun <V> simple(): ReadWriteProperty<Any?, V> =
    stored { e, p -> PrimitiveAssociationSemantics.get(e, p, Any::class.java, null) as V }

class ReadOnlyDelegate<R, V>(val factory: ReadOnlyResourceFactory<R, V>, private val getter: R.() -> V) : ReadOnlyProperty<R, V> {
    override fun getValue(thisRef: R, property: KProperty<*>): V = thisRef.getter()
}

fun <R, V> readOnlyDelegate(factory: ReadOnlyResourceFactory<R, V>, getter: R.() -> V): ReadOnlyProperty<R, V> =
    ReadOnlyDelegate(factory, getter)
