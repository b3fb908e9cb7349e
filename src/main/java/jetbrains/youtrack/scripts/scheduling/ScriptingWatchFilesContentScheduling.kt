/*
 * Runs ScriptImpl.replaceFromFiles every five seconds, scheduled only in debug mode on
 * installations that are not hosted.
 */
package jetbrains.youtrack.scripts.scheduling

import jetbrains.charisma.main.ConfigurationUtil
import jetbrains.charisma.main.LocalScoped
import jetbrains.charisma.scheduling.LocalCronScheduling
import jetbrains.mps.webr.runtime.util.ApplicationManager
import jetbrains.youtrack.scripts.persistence.ScriptImpl
import org.springframework.stereotype.Service

@Service
@LocalScoped
class ScriptingWatchFilesContentScheduling : LocalCronScheduling() {

    override val cron: String
        get() = "0/5 * * * * ?"

    override fun shouldSchedule(): Boolean {
        return !ConfigurationUtil.isYoutrackHosted() && ApplicationManager.isDebugMode()
    }

    override fun execute() {
        ScriptImpl.replaceFromFiles()
    }
}
