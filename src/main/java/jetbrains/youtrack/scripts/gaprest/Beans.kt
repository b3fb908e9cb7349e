/*
 * Looks up the YDataLoader bean from the service locator on every read.
 */
package jetbrains.youtrack.scripts.gaprest

import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.scripts.ydata.YDataLoader

val yDataLoader: YDataLoader
    get() = ServiceLocator.getBean("yDataLoader") as YDataLoader
