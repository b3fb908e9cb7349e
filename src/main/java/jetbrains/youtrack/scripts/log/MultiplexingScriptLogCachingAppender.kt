/*
 * A log4j appender plugin that passes each event tagged with a script id in its context data to
 * the shared script log cache, which keeps recent entries for each script. Log4j builds it through
 * the static factory. The factory fixes a UTF-8 pattern layout, so the configuration supplies only
 * a name and an optional filter.
 */
package jetbrains.youtrack.scripts.log

import java.nio.charset.StandardCharsets

import jetbrains.youtrack.scripts.sandbox.Logger

import org.apache.logging.log4j.core.Filter
import org.apache.logging.log4j.core.LogEvent
import org.apache.logging.log4j.core.appender.AbstractAppender
import org.apache.logging.log4j.core.config.plugins.Plugin
import org.apache.logging.log4j.core.config.plugins.PluginAttribute
import org.apache.logging.log4j.core.config.plugins.PluginElement
import org.apache.logging.log4j.core.config.plugins.PluginFactory
import org.apache.logging.log4j.core.layout.PatternLayout

@Plugin(name = "MultiplexingScriptLogCachingAppender", category = "Core", elementType = "appender")
class MultiplexingScriptLogCachingAppender(name: String, filter: Filter?, layout: PatternLayout) : AbstractAppender(name, filter, layout) {

    /**
     * Forwards every accepted event that carries a script id to the shared cache. Scripts run only once the
     * cache's context exists, while other events may come before it.
     */
    override fun append(event: LogEvent) {
        if (event.contextData.containsKey(Logger.MDC_SCRIPT_ID_KEY)) getScriptLogCache().append(event)
    }

    companion object {
        @JvmStatic
        @PluginFactory
        fun create(
            @PluginAttribute("name") name: String,
            @PluginElement("filter") filter: Filter?
        ): MultiplexingScriptLogCachingAppender {
            // The pattern writes the date, padded level, short logger name, thread name and the
            // username context value before the message.
            val layout = PatternLayout.newBuilder()
                    .withCharset(StandardCharsets.UTF_8)
                    .withPattern("%d{DATE} %-5p [%-20.20c{1}] [%-15.15t] [%X{username}] %m%n")
                    .build()
            // The layout is fixed here rather than taken from configuration.
            return MultiplexingScriptLogCachingAppender(name, filter, layout)
        }
    }
}
