// Stand-in for the host localization accessor: the "localizer" bean.
package jetbrains.youtrack.api.l10n

import jetbrains.mps.internationalization.runtime.Localizer
import jetbrains.springframework.configuration.runtime.ServiceLocator

val localizer: Localizer
    get() = ServiceLocator.getBean("localizer") as Localizer
