// Stand-in for the host server's REST layer: a resource over an in-memory sequence of entities.
package jetbrains.charisma.persistent.globalSettings

import jetbrains.gap.resource.Entity

abstract class InMemorySequenceResource {
    abstract fun getAll(): Sequence<Entity>

    abstract fun filterAll(query: String?): Sequence<Entity>

    fun <T : Entity> Sequence<T>.applySecurity(): Sequence<T> = filter { entity ->
        entity.javaClass.methods.firstOrNull { it.name == "canAccess" && it.parameterCount == 0 }?.invoke(entity) != false
    }
}
