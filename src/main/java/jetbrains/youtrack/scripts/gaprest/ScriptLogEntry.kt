/*
 * Presents one script logging event as a REST entity whose fields are read live from the wrapped
 * log4j event.
 */
package jetbrains.youtrack.scripts.gaprest

import com.fasterxml.jackson.annotation.JsonIgnore

import java.util.UUID

import jetbrains.gap.resource.Entity
import jetbrains.youtrack.scripts.log.ScriptLoggingEvent

import org.apache.logging.log4j.core.LogEvent

open class ScriptLogEntry(@JsonIgnore private val event: ScriptLoggingEvent) : Entity() {
    /**
     * The id packs the ordinal and timestamp into a UUID; for example, ordinal 3 and time 1000
     * give 00000000-0000-0003-0000-0000000003e8.
     */
    open val id: String = UUID(event.ordinal.toLong(), timestamp).toString()
    val level: String
        get() = loggingEvent.level.toString()
    val timestamp: Long
        get() = loggingEvent.timeMillis
    val username: String?
        get() = loggingEvent.contextData.getValue("username")
    val message: String
        get() = loggingEvent.message.formattedMessage
    val presentation: String
        get() = loggingEvent.message.formattedMessage
    /**
     * An event without a throwable yields an empty list.
     */
    val stacktrace: List<String>
        get() = loggingEvent.thrown?.stackTrace?.map { it.toString() } ?: emptyList()

    private val loggingEvent: LogEvent
        get() = event.loggingEvent
}
