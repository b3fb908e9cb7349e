/*
 * Deletes the "ImportScript" entity type through the transient entity store bean, then records
 * this refactoring's name as applied in the application metadata.
 */
package jetbrains.youtrack.scripts.refactoring;

import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.charisma.refactoring.Refactoring;
import jetbrains.exodus.database.TransientEntityStore;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class RefactoringRemoveImportScriptClass extends Refactoring {

  public void apply(final Entity appMetaData) {
    ((TransientEntityStore) ServiceLocator.getBean("transientEntityStore")).deleteEntityTypeRefactoring("ImportScript");
    ApplicationMetaDataImpl metaData = (ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(appMetaData, "ApplicationMetaData");
    metaData.saveAsAppliedRefactoring(getName(), appMetaData);
  }
}
