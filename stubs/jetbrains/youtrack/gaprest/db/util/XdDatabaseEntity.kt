// Stand-in for the host REST layer's entity backed by a typed store entity, with its text and lazy delegates.
package jetbrains.youtrack.gaprest.db.util

import jetbrains.gap.resource.metadata.simple
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.helpers.TextWrapper
import kotlinx.dnq.XdEntity
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

abstract class XdDatabaseEntity<T : XdEntity> : DatabaseEntity() {
    abstract val xdEntity: T

    protected fun doCreateTextWrapper(): TextWrapper<Any?> = TextWrapper(simple())

    protected fun <R, V> doCreateNullableDelegate(factory: () -> ReadWriteProperty<R, V>): ReadWriteProperty<R, V> =
        object : ReadWriteProperty<R, V> {
            private val inner by lazy(factory)

            override fun getValue(thisRef: R, property: KProperty<*>): V = inner.getValue(thisRef, property)

            override fun setValue(thisRef: R, property: KProperty<*>, value: V) = inner.setValue(thisRef, property, value)
        }
}
