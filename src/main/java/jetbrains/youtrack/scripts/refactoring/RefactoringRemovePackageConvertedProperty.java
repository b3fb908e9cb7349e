/*
 * Writes null to the "converted" property of every Workflow entity, one by one through a visitor,
 * then records this refactoring's name as applied in the application metadata so it is marked as
 * done for this database.
 */
package jetbrains.youtrack.scripts.refactoring;

import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.charisma.refactoring.Refactoring;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class RefactoringRemovePackageConvertedProperty extends Refactoring {
 
  public void apply(final Entity appMetaData) {
    Sequence.fromIterable(QueryOperations.queryGetAll("Workflow")).visitAll(new IVisitor<Entity>() {
      public void visit(Entity e) {
        e.setProperty("converted", null);
      }
    });
    ApplicationMetaDataImpl metaData = (ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(appMetaData, "ApplicationMetaData");
    metaData.saveAsAppliedRefactoring(getName(), appMetaData);
  }
}
