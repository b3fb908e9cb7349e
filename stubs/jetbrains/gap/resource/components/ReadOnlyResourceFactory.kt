// Stand-in for the host REST framework's sub-resource factory of a read-only entity property.
package jetbrains.gap.resource.components

import kotlin.reflect.KProperty1

interface ReadOnlyResourceFactory<R, V> {
    fun getSubResourceForEntity(parent: R, property: KProperty1<R, V>, filter: ((R, Any?) -> Boolean)?): Any?
}
