// Stand-in for the host REST layer's root collection: each mapping pair is (entity type, entity class name).
package jetbrains.youtrack.gaprest.db.resource

import jetbrains.exodus.database.TransientEntityStore
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations
import jetbrains.youtrack.gaprest.db.DatabaseEntity

open class XodusRootEntitySequenceResource(store: TransientEntityStore, vararg val mapping: Pair<String, String>) {
    open fun getAll(): Sequence<DatabaseEntity> = mapping.asSequence().flatMap { (type, className) ->
        val cls = Class.forName(className)
        QueryOperations.queryGetAll(type).asSequence().map { e ->
            (cls.getDeclaredConstructor().newInstance() as DatabaseEntity).also { it.entity = e }
        }
    }
}
