// Stand-in for the host server's main module: configuration parameters, scope marker and application state listeners.
package jetbrains.charisma.main

import jetbrains.youtrack.api.application.ApplicationState

object ConfigurationParameter {
    @JvmStatic
    fun getParameter(name: String, defaultValue: String): String = System.getProperty(name, defaultValue)
}

object ConfigurationUtil {
    fun isYoutrackHosted(): Boolean = java.lang.Boolean.getBoolean("hosted")
}

@Target(AnnotationTarget.CLASS)
annotation class LocalScoped

abstract class SingleElementApplicationStateListener(private val state: ApplicationState) {
    private var fired = false

    abstract fun changed()

    @Synchronized
    fun stateChanged(newState: ApplicationState) {
        if (newState == state && !fired) {
            fired = true
            changed()
        }
    }
}
