/*
 * Waits for the application to reach the refactorings-finished state, then triggers a load by
 * every script loader bean.
 */
package jetbrains.youtrack.scripts.loader

import jetbrains.charisma.main.SingleElementApplicationStateListener
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.youtrack.api.application.ApplicationState
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Service

@Service
public class ScriptsLoaders : SingleElementApplicationStateListener(ApplicationState.REFACTORINGS_FINISHED) {

    /**
     * Spring injects every ScriptsLoader bean, and loaders with equal priority keep injection
     * order because sortedByDescending is stable.
     */
    @Autowired
    private lateinit var loaders: List<ScriptsLoader>

    // Runs all loaders in one transaction, highest priority first
    override fun changed() {
        DnqUtils.getTransientStore().transactional(false, null, false, {
            loaders.sortedByDescending { it.getPriority() }.forEach {
                it.load()
            }
        })
    }

}
