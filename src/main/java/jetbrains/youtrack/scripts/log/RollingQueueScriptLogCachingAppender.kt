package jetbrains.youtrack.scripts.log

import java.util.ArrayList
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicInteger

import jetbrains.charisma.main.LocalScoped
import jetbrains.exodus.entitystore.EntityId
import jetbrains.youtrack.scripts.sandbox.Logger

import org.apache.logging.log4j.core.LogEvent
import org.springframework.stereotype.Service

@Service("scriptLogCache")
@LocalScoped
class RollingQueueScriptLogCachingAppender {

    var maxCacheSize: Int = 1024
    val queue = ConcurrentLinkedQueue<ScriptLoggingEvent>()
    val rollingOrdinal = AtomicInteger(0)


    /**
     * Returns a snapshot copy in queue order; from is an inclusive millisecond lower bound, and
     * null returns all events of the script.
     */
    fun getEvents(scriptId: EntityId, from: Long?): List<ScriptLoggingEvent> {
        val destination = ArrayList<ScriptLoggingEvent>()
        for (element in queue) {
            if (element.scriptId == scriptId.toString() && (from == null || element.timestamp >= from)) {
                destination.add(element)
            }
        }
        return destination
    }

    fun append(event: LogEvent) {
        // only events logged from a script carry its id in the context data
        val scriptId = event.contextData.getValue(Logger.MDC_SCRIPT_ID_KEY) as String? ?: return
        // Drops the oldest events while the cache is full, before adding the new one.
        while (queue.size >= maxCacheSize) {
            queue.remove()
        }
        // Ordinals start at 1 and grow with each cached event. The event is copied, since log4j reuses its event objects.
        queue.add(ScriptLoggingEvent(scriptId, event.toImmutable(), rollingOrdinal.incrementAndGet()))
    }

    fun stop() {
        queue.clear()
    }

}
