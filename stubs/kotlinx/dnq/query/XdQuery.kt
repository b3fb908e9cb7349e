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

/**
 * This stub uses plain equality, while in xodus-dnq eq and ne build database search conditions.
 */
infix fun <V : Comparable<V>> V?.eq(value: V?) = this == value

infix fun <V : Comparable<V>> V?.ne(value: V?) = this != value

/**
 * This stub filters eagerly in memory, while xodus-dnq's filter gives a lazy database query.
 */
fun <T : XdEntity> XdQuery<T>.filter(clause: (T) -> Boolean) = XdQuery(xdType, entityIterable.filter { clause(xdType.wrap(it)) })

fun <T : XdEntity> XdEntityType<T>.filter(clause: (T) -> Boolean) = all().filter(clause)

fun <T : XdEntity> XdQuery<T>.asSequence() = entityIterable.asSequence().map { xdType.wrap(it) }

fun <T : XdEntity> XdQuery<T>.asIterable() = asSequence().asIterable()

fun <T : XdEntity> XdQuery<T>.toList() = asSequence().toList()

fun <T : XdEntity> XdQuery<T>.firstOrNull() = asSequence().firstOrNull()

val <T : XdEntity> XdQuery<T>.size: Int get() = entityIterable.count()

fun <T : XdEntity> XdQuery<T>.sortedBy(property: KProperty1<T, *>) =
    XdQuery(xdType, entityIterable.sortedWith(compareBy { property.get(xdType.wrap(it)) as Comparable<*>? }))

fun <T : XdEntity> XdMutableQuery<T>.addAll(items: XdQuery<T>) = items.toList().forEach { add(it) }

fun <T : XdEntity> Iterable<Entity>.asQuery(entityType: XdEntityType<T>) = XdQuery(entityType, this)
