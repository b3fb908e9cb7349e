/*
 * A cached script log entry holding the script id, the log4j event and the rolling ordinal.
 */
package jetbrains.youtrack.scripts.log

import org.apache.logging.log4j.core.LogEvent

class ScriptLoggingEvent constructor(val scriptId: String, val loggingEvent: LogEvent, val ordinal: Int) {
    val timestamp: Long
        get() = loggingEvent.timeMillis
}
