/*
 * Looks up the scriptingContextHolder bean through ServiceLocator on every read and casts it to
 * ScriptingContextHolder.
 */
package jetbrains.youtrack.scripts.persistent

import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.scripts.model.ScriptingContextHolder

val scriptingContextHolder: ScriptingContextHolder get() = ServiceLocator.getBean("scriptingContextHolder") as ScriptingContextHolder
