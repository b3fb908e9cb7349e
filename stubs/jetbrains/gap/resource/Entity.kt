// Stand-in for the host REST framework's resource base: a REST entity, the access marker and property copying.
package jetbrains.gap.resource

import kotlin.reflect.KMutableProperty1

open class Entity {
    open fun updateFrom(that: Entity) {
    }
}

interface Secured

@Suppress("UNCHECKED_CAST")
fun <T : Entity> apply(target: T, source: Entity, property: KMutableProperty1<T, *>) {
    (property as KMutableProperty1<T, Any?>).set(target, property.get(source as T))
}
