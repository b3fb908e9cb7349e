// Stand-in for the host server's entity DSL queries: in-memory queries over entities, wrapped as Xd entities on read.
package kotlinx.dnq.query

import jetbrains.exodus.entitystore.Entity
import kotlin.reflect.KProperty1
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType

open class XdQuery<T : XdEntity>(val xdType: XdEntityType<T>, val entityIterable: Iterable<Entity>)

// a link collection of an entity
class XdMutableQuery<T : XdEntity>(xdType: XdEntityType<T>, entityIterable: Iterable<Entity>, private val adder: (T) -> Unit) :
    XdQuery<T>(xdType, entityIterable) {
    fun add(item: T) = adder(item)
}

// receiver of filter clauses
object FilteringContext {
    infix fun <V : Comparable<V>> V?.eq(value: V?) = this == value

    infix fun <V : Comparable<V>> V?.ne(value: V?) = this != value
}

infix fun <V : Comparable<V>> V?.eq(value: V?) = this == value

infix fun <V : Comparable<V>> V?.ne(value: V?) = this != value

fun <T : XdEntity> XdQuery<T>.filter(clause: FilteringContext.(T) -> Boolean) =
    XdQuery(xdType, entityIterable.filter { FilteringContext.clause(xdType.wrap(it)) })

fun <T : XdEntity> XdEntityType<T>.filter(clause: FilteringContext.(T) -> Boolean) = all().filter(clause)

fun <T : XdEntity> XdQuery<T>.asSequence() = entityIterable.asSequence().map { xdType.wrap(it) }

fun <T : XdEntity> XdQuery<T>.asIterable() = asSequence().asIterable()

fun <T : XdEntity> XdQuery<T>.toList() = asSequence().toList()

fun <T : XdEntity> XdQuery<T>.firstOrNull() = asSequence().firstOrNull()

val <T : XdEntity> XdQuery<T>.size: Int get() = entityIterable.count()

fun <T : XdEntity> XdQuery<T>.sortedBy(property: KProperty1<T, *>, asc: Boolean = true): XdQuery<T> {
    val byValue = compareBy<Entity> { property.get(xdType.wrap(it)) as Comparable<*>? }
    return XdQuery(xdType, entityIterable.sortedWith(if (asc) byValue else byValue.reversed()))
}

fun <T : XdEntity> XdMutableQuery<T>.addAll(items: XdQuery<T>) = items.toList().forEach { add(it) }

fun <T : XdEntity> Iterable<Entity>.asQuery(entityType: XdEntityType<T>) = XdQuery(entityType, this)
