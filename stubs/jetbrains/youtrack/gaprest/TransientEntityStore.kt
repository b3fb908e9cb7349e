// Stand-in for the host REST layer's store accessor: the "transientEntityStore" bean.
package jetbrains.youtrack.gaprest

import jetbrains.exodus.database.TransientEntityStore
import jetbrains.springframework.configuration.runtime.ServiceLocator

val transientEntityStore: TransientEntityStore
    get() = ServiceLocator.getBean("transientEntityStore") as TransientEntityStore
