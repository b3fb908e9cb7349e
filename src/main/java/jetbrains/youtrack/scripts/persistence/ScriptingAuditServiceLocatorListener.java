/*
 * Once the service locator has initialised, attaches a new package audit listener to Workflow
 * entity events and a new ScriptsAuditListener to Script entity events.
 */
package jetbrains.youtrack.scripts.persistence;

import jetbrains.springframework.configuration.runtime.ServiceLocatorAdapter;
import jetbrains.teamsys.dnq.runtime.eventsCompat.EventsMultiplexerLegacy;

public class ScriptingAuditServiceLocatorListener extends ServiceLocatorAdapter {
  public void onAfterInit() {
    EventsMultiplexerLegacy.getInstance().addListener("Workflow", new ScriptPackageAuditListener());
    EventsMultiplexerLegacy.getInstance().addListener("Script", new ScriptsAuditListener());
  }
}
