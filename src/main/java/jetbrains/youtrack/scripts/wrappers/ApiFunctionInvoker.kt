/*
 * Calls the Kotlin functions and properties behind script method metadata through reflection,
 * converting between raw Entity objects and their XdEntity wrappers. Entity arguments are wrapped
 * before each call, and results pass through transformResult, which unwraps XdEntity and maps Unit
 * to null.
 */
package jetbrains.youtrack.scripts.wrappers

import jetbrains.charisma.persistence.customfields.meta.MethodType
import jetbrains.charisma.persistence.customfields.meta.YEnumElement
import jetbrains.charisma.persistence.customfields.meta.YMethod
import jetbrains.exodus.entitystore.Entity
import kotlinx.dnq.XdEntity
import kotlinx.dnq.wrapper
import kotlin.reflect.KFunction
import kotlin.reflect.KProperty1

class ApiFunctionInvoker : KotlinInvoker {
    override fun invoke(methodToInvoke: YMethod, receiver: Any?, vararg params: Any): Any? {
        val function = methodToInvoke.ktBackingElement as KFunction<*>
        return when (methodToInvoke.methodType) {
            MethodType.INSTANCE -> {
                val args = mutableListOf<Any?>()
                // For instance methods the receiver must be an Entity; it is wrapped and passed as
                // the function's first argument.
                args.add((receiver as Entity).wrapper())
                args.addAll(params.map { if (it is Entity) it.wrapper() else it })
                transformResult(function.call(*args.toTypedArray()))
            }
            MethodType.STATIC, MethodType.CONSTRUCTOR -> {
                val args = mutableListOf<Any?>()
                // Static and constructor calls pass the receiver unchanged as the first argument,
                // even when it is null.
                args.add(receiver)
                args.addAll(params.map { if (it is Entity) it.wrapper() else it })
                transformResult(function.call(*args.toTypedArray()))
            }
            else -> throw IllegalArgumentException("Invocation of ${methodToInvoke.methodType} is not implemented")
        }
    }

    // Unwraps XdEntity results to their entity and turns Unit into null
    private fun transformResult(result: Any?): Any? {
        return when {
            result is XdEntity -> {
                // Falls back to the wrapper itself when it has no entity.
                result.entity ?: result
            }
            result is Unit -> null
            else -> result
        }
    }

    override fun getEnumElement(enumElement: YEnumElement): Entity {
        val property = enumElement.ktBackingElement as KProperty1<*, *>
        val o = property.call(enumElement.ktReceiver)
        // The property value must be an XdEntity, and its entity is returned.
        return (o as XdEntity).entity
    }
}
