// Stand-in for the host server's entity DSL utilities: change checks on Xd entities.
package kotlinx.dnq.util

import jetbrains.exodus.database.TransientEntity
import kotlin.reflect.KProperty1
import kotlinx.dnq.XdEntity

fun <T : XdEntity> T.hasChanges(property: KProperty1<T, *>): Boolean = (entity as TransientEntity).hasChanges(property.name)
