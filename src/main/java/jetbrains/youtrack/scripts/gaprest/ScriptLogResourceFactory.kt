/*
 * Serves a script's log entries as an in-memory, read-only sub-resource. An optional query is read
 * as a numeric timestamp and passed to the script's log lookup.
 */
package jetbrains.youtrack.scripts.gaprest

import javax.ws.rs.BadRequestException

import jetbrains.charisma.persistent.globalSettings.InMemorySequenceResource
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.components.ReadOnlyResourceFactory

import kotlin.reflect.KProperty1
import kotlin.sequences.Sequence

object ScriptLogResourceFactory : ReadOnlyResourceFactory<Script, List<ScriptLogEntry>> {
    override fun getSubResourceForEntity(
        parent: Script,
        property: KProperty1<Script, List<ScriptLogEntry>>,
        filter: ((Script, Any?) -> Boolean)?
    ): Any? {
        return object : InMemorySequenceResource() {
            /**
             * Unfiltered reads return the parent's property value as it is, with no security step
             * applied.
             */
            override fun getAll(): Sequence<Entity> = property.get(parent).asSequence()

            override fun filterAll(query: String?): Sequence<Entity> {
                try {
                    // A null query stays null. A query of "1700" becomes 1700L, while "abc" throws
                    // NumberFormatException, which is rethrown below as a 400 Bad Request.
                    val timestamp = query?.toLong()
                    // Only this filtered path runs the entries through applySecurity.
                    return parent.getLogEntries(timestamp).asSequence().applySecurity()
                } catch (e: NumberFormatException) {
                    throw BadRequestException(
                        "Incorrect format of query, $query can not be parsed as a timestamp",
                        e
                    )
                }
            }
        }
    }
}
