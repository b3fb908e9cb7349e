/*
 * Looks up the shared script log cache from the service locator by name.
 */
package jetbrains.youtrack.scripts.log

import jetbrains.springframework.configuration.runtime.ServiceLocator

fun getScriptLogCache(): RollingQueueScriptLogCachingAppender {
    return ServiceLocator.getBean("scriptLogCache") as RollingQueueScriptLogCachingAppender
}
