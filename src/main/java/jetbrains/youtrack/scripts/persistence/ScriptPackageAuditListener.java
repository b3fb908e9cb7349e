/*
 * Writes audit messages when workflow packages are created, renamed or removed;
 * ScriptingAuditServiceLocatorListener registers it for Workflow events. Each handler builds a
 * message from the entity's name and passes it to log, which picks the destination.
 */
package jetbrains.youtrack.scripts.persistence;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.EntityAdapter;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ScriptPackageAuditListener extends EntityAdapter<Entity> {
  private static final Log securityLog = LogFactory.getLog("security");
  protected static Log log = LogFactory.getLog(ScriptPackageAuditListener.class);

  @Override
  public void addedSync(Entity added) {
    log("New" + (PrimitiveAssociationSemantics.get(added, "autoAttach", Boolean.class, null).booleanValue() ? " autoAttached" : "") + " script package [" + PrimitiveAssociationSemantics.get(added, "name", String.class, null) + "] created");
  }

  @Override
  public void updatedSync(Entity old, Entity current) {
    if (EntityOperations.hasChanges((TransientEntity) old, "name")) {
      // Only a change to the name property is logged. The old entity supplies the previous name
      // and the current one supplies the new name, plus the updatedBy entity in its string form.
      log("Script package [" + PrimitiveAssociationSemantics.get(old, "name", String.class, null) + "]  renamed to [" + PrimitiveAssociationSemantics.get(current, "name", String.class, null) + "] by " + AssociationSemantics.<Entity>getToOne(current, "updatedBy"));
    }
  }

  @Override
  public void removedSyncAfterConstraints(Entity removed) {
    log("Script package [" + PrimitiveAssociationSemantics.get(removed, "name", String.class, null) + "] removed");
  }

  private void log(String message) {
    // When a current user is present, the message goes to the security log with no level check.
    // Otherwise it goes to this class's log, and only if info level is enabled.
    if (((CurrentUserProvider) ServiceLocator.getBean("currentUser")).isPresent()) {
      securityLog.info(message);
    } else if (log.isInfoEnabled()) {
      log.info(message);
    }
  }
}
