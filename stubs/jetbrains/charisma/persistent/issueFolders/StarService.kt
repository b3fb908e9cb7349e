// Stand-in for the host server's issue folders: the star service bean.
package jetbrains.charisma.persistent.issueFolders

import jetbrains.charisma.smartui.watchFolder.StarService
import jetbrains.springframework.configuration.runtime.ServiceLocator

val starService: StarService
    get() = ServiceLocator.getBean("starService") as StarService
