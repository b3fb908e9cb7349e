// Stand-in for the host server's database refactorings: a named one-time change of the stored data.
package jetbrains.charisma.refactoring

import jetbrains.exodus.entitystore.Entity

abstract class Refactoring {
    val name: String
        get() = javaClass.simpleName

    abstract fun apply(appMetaData: Entity)
}
