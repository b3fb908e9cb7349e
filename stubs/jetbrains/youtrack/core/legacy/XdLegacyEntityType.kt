// Stand-in for the host server's legacy glue: Xd entity types backed by a legacy persistent class, and flush().
package jetbrains.youtrack.core.legacy

import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl
import java.lang.reflect.ParameterizedType
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType

// the entity type name is the legacy class name without "Impl"
abstract class XdLegacyEntityType<M : BasePersistentClassImpl, X : XdEntity> : XdEntityType<X>() {
    @Suppress("UNCHECKED_CAST")
    private val legacyClass get() = (javaClass.genericSuperclass as ParameterizedType).actualTypeArguments[0] as Class<M>

    override val entityType: String get() = legacyClass.simpleName.removeSuffix("Impl")

    val X.mpsType: M get() = legacy()

    override fun onRegister() {
        legacy()
    }

    // the registered legacy singleton, created and registered on first use
    private fun legacy(): M = DnqUtils.getPersistentClassInstance<M>(null, entityType)
        ?: legacyClass.getDeclaredConstructor().newInstance().also { DnqUtils.setPersistentClassInstance(entityType, it) }
}

fun flush() {
    DnqUtils.getCurrentTransientSession().flush()
}
