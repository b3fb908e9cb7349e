// Stand-in for the host server's flush listeners: typed callbacks run at flush before validation; each instance registers itself.
package jetbrains.youtrack.persistent.listeners

import java.lang.reflect.ParameterizedType
import java.util.concurrent.CopyOnWriteArrayList
import jetbrains.exodus.entitystore.Entity
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.XdModel

open class GlobalXdListener<T : XdEntity> {
    open fun addedSyncBeforeConstraints(added: T) {}

    open fun updatedSyncBeforeConstraints(old: T, current: T) {}

    @Suppress("UNCHECKED_CAST")
    private val xdType by lazy {
        XdModel.xdTypeOf((javaClass.genericSuperclass as ParameterizedType).actualTypeArguments[0] as Class<*>) as XdEntityType<T>
    }

    fun fireAdded(e: Entity) {
        if (DnqUtils._instanceOf(e, xdType.entityType)) addedSyncBeforeConstraints(xdType.wrap(e))
    }

    fun fireUpdated(old: Entity, current: Entity) {
        if (DnqUtils._instanceOf(current, xdType.entityType)) updatedSyncBeforeConstraints(xdType.wrap(old), xdType.wrap(current))
    }

    init {
        all.add(this)
    }

    companion object {
        @JvmField
        val all = CopyOnWriteArrayList<GlobalXdListener<*>>()
    }
}
