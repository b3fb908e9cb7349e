// Stand-in for the host application API: application states and the rule engine's per-thread switch.
package jetbrains.youtrack.api.application

import java.util.concurrent.ConcurrentHashMap

enum class ApplicationState { REFACTORINGS_FINISHED }

class RuleEngine {
    val ignoredThreads: MutableSet<Thread> = ConcurrentHashMap.newKeySet()

    fun addIgnoreThread() {
        ignoredThreads.add(Thread.currentThread())
    }

    fun removeIgnoreThread() {
        ignoredThreads.remove(Thread.currentThread())
    }
}

val ruleEngine = RuleEngine()
