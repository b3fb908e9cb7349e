// Stand-in for the host application API: application states, and the rule engine's rules with their per-thread switch.
package jetbrains.youtrack.api.application

import jetbrains.exodus.entitystore.Entity
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

enum class ApplicationState { REFACTORINGS_FINISHED }

class RuleEngine {
    val ignoredThreads: MutableSet<Thread> = ConcurrentHashMap.newKeySet()

    fun addIgnoreThread() {
        ignoredThreads.add(Thread.currentThread())
    }

    fun removeIgnoreThread() {
        ignoredThreads.remove(Thread.currentThread())
    }

    // the host's rules: each hears an issue before (true) and after (false) its workflow, unless the thread ignores rules
    val rules = CopyOnWriteArrayList<(Entity, Boolean) -> Unit>()

    fun runRules(issue: Entity, before: Boolean) {
        if (Thread.currentThread() !in ignoredThreads) rules.forEach { it(issue, before) }
    }
}

val ruleEngine = RuleEngine()
