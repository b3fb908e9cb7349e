/*
 * Removes the script whose full name is "v1/utils" if it exists, then records the refactoring as
 * applied in both cases, so a database without that script is marked the same way as one where it
 * was removed.
 */
package jetbrains.youtrack.scripts.refactoring;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.charisma.refactoring.Refactoring;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.scripts.persistence.ScriptFullName;
import jetbrains.youtrack.scripts.persistence.ScriptImpl;

public class RefactoringRemoveV1Utils extends Refactoring {
  public RefactoringRemoveV1Utils() {
  }

  public void apply(final Entity appMetaData) {
    final Entity script = ScriptImpl.find(new ScriptFullName("v1/utils"));
    // find may return null when no such script exists; the removal is skipped and the method goes
    // on to record completion.
    if (!EntityOperations.equals(script, null)) {
      EntityOperations.remove(script);
    }
    ApplicationMetaDataImpl metaData = (ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(appMetaData, "ApplicationMetaData");
    metaData.saveAsAppliedRefactoring(getName(), appMetaData);
  }
}
