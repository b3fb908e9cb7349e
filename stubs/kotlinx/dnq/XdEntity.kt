// Stand-in for the host server's entity DSL: Xd entity classes, entity types and the registry that maps type names to them.
package kotlinx.dnq

import jetbrains.exodus.database.TransientEntity
import jetbrains.exodus.database.TransientEntityImpl
import jetbrains.exodus.database.TransientEntityStore
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.EntityId
import jetbrains.exodus.query.metadata.ModelMetaData
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations
import java.util.concurrent.ConcurrentHashMap
import kotlin.reflect.full.companionObjectInstance
import kotlinx.dnq.query.XdQuery

abstract class XdEntity(val entity: Entity) {
    val entityId: EntityId get() = entity.id
    val isNew: Boolean get() = (entity as TransientEntity).isNew

    override fun equals(other: Any?) = other is XdEntity && other.entity == entity

    override fun hashCode() = entity.hashCode()
}

abstract class XdEnumEntity(entity: Entity) : XdEntity(entity)

// base of the companion objects of Xd classes; the type name defaults to the class name without "Xd"
abstract class XdEntityType<T : XdEntity> {
    open val entityType: String get() = javaClass.enclosingClass.simpleName.removePrefix("Xd")

    fun all(): XdQuery<T> = XdQuery(this, QueryOperations.queryGetAll(entityType))

    @Suppress("UNCHECKED_CAST")
    fun wrap(entity: Entity): T = javaClass.enclosingClass.getConstructor(Entity::class.java).newInstance(entity) as T

    open fun new(init: T.() -> Unit): T = wrap(TransientEntityStore.getInstance().session().create(entityType)).apply(init)

    internal open fun onRegister() {}
}

object XdModel {
    private val types = ConcurrentHashMap<String, XdEntityType<*>>()

    // registers Xd classes by their companions and derives the model metadata from their delegates
    fun register(vararg xdTypes: XdEntityType<*>) = xdTypes.forEach { t ->
        types[t.entityType] = t
        val meta = ModelMetaData.declare(t.entityType)
        val xdClass = t.javaClass.enclosingClass
        xdTypeOf(xdClass.superclass)?.let { meta.superType = it.entityType }
        val probe = t.wrap(TransientEntityImpl(TransientEntityStore.getInstance(), EntityId(-1, -1)))
        var c: Class<*> = xdClass
        while (c != XdEntity::class.java) {
            for (f in c.declaredFields.filter { it.name.endsWith("\$delegate") }) {
                f.isAccessible = true
                (f.get(probe) as? XdDelegate<*>)?.declare?.invoke(meta, f.name.removeSuffix("\$delegate"))
            }
            c = c.superclass
        }
        t.onRegister()
    }

    fun registerSubtype(entityType: String, superType: String) {
        ModelMetaData.declare(entityType).superType = superType
    }

    // the Xd type registered for the entity type or its nearest supertype
    fun xdType(entityType: String): XdEntityType<*> = ModelMetaData.typeChain(entityType).firstNotNullOfOrNull { types[it] }
        ?: throw IllegalStateException("No Xd class registered for entity type $entityType")

    fun xdTypeOf(xdClass: Class<*>): XdEntityType<*>? = xdClass.kotlin.companionObjectInstance as? XdEntityType<*>
}

fun Entity.wrapper(): XdEntity = XdModel.xdType(type).wrap(this)

inline fun <reified T : XdEntity> Entity.toXd(): T = wrapper() as T
