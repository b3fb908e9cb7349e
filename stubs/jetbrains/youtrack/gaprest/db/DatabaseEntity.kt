// Stand-in for the host REST layer's entity backed by a store entity.
package jetbrains.youtrack.gaprest.db

import jetbrains.gap.resource.Entity

abstract class DatabaseEntity : Entity() {
    lateinit var entity: jetbrains.exodus.entitystore.Entity

    // the values a request body gives, read before the stored ones
    val given = HashMap<String, Any?>()
}
