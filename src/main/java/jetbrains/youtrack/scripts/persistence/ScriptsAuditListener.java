/*
 * Writes audit messages when Script entities are created, renamed, get new script text, or are
 * removed, naming each script by its "name" property. Each message goes to the "security" log when
 * a current user is present, and otherwise to this class's own log at info level.
 */
package jetbrains.youtrack.scripts.persistence;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.EntityAdapter;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ScriptsAuditListener extends EntityAdapter<Entity> {
  private static final Log securityLog = LogFactory.getLog("security");
  protected static Log log = LogFactory.getLog(ScriptsAuditListener.class);

  @Override
  public void addedSync(final Entity added) {
    log("Script [" + PrimitiveAssociationSemantics.get(added, "name", String.class, null) + "] created.");
  }

  @Override
  public void updatedSync(final Entity old, final Entity current) {
    // Changes are checked on the old entity; a single update can produce both the rename and the
    // script message, with the rename logged first.
    if (EntityOperations.hasChanges((TransientEntity) old, "name")) {
      log("Script [" + PrimitiveAssociationSemantics.get(old, "name", String.class, null) + "] renamed to [" + PrimitiveAssociationSemantics.get(current, "name", String.class, null) + "]");
    }
    if (EntityOperations.hasChanges((TransientEntity) old, "script")) {
      // Uses the current name, so after a rename combined with a text change this message shows
      // the new name.
      log("Script [" + PrimitiveAssociationSemantics.get(current, "name", String.class, null) + "] script updated");
    }
  }

  @Override
  public void removedSyncAfterConstraints(Entity removed) {
    log("Script [" + PrimitiveAssociationSemantics.get(removed, "name", String.class, null) + "] removed");
    // Logs before delegating to the base listener, while the removed entity's name is still
    // readable.
    super.removedSyncAfterConstraints(removed);
  }

  private void log(final String message) {
    // The current user bean is looked up on every message, so the choice of log is made per event,
    // not once.
    if (((CurrentUserProvider) ServiceLocator.getBean("currentUser")).isPresent()) {
      securityLog.info(message);
    } else {
      if (log.isInfoEnabled()) {
        log.info(message);
      }
    }
  }
}
