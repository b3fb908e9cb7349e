/*
 * Renames the workflows "v1" and "v1/import" to the scripting API package names and gives both
 * version 10000000, then sets version 0 on every other workflow that has no version. Finally it
 * records this refactoring as applied in the application metadata.
 */
package jetbrains.youtrack.scripts.refactoring;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.charisma.refactoring.Refactoring;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class RefactoringSetDefaultVersionAndRenameV1 extends Refactoring {
  public RefactoringSetDefaultVersionAndRenameV1() {
  }

  public void apply(final Entity appMetaData) {
    // Only the first workflow with this name is renamed; a missing one is skipped without error.
    Entity workflow = QueryOperations.getFirst(QueryOperations.query(null, "Workflow", new PropertyEqual("name", "v1")));
    if (!EntityOperations.equals(workflow, null)) {
      PrimitiveAssociationSemantics.set(workflow, "name", "@jetbrains/youtrack-scripting-api", String.class);
      PrimitiveAssociationSemantics.set(workflow, "version", Integer.valueOf(10000000), Integer.class);
    }
    workflow = QueryOperations.getFirst(QueryOperations.query(null, "Workflow", new PropertyEqual("name", "v1/import")));
    if (!EntityOperations.equals(workflow, null)) {
      PrimitiveAssociationSemantics.set(workflow, "name", "@jetbrains/youtrack-scripting-api-import", String.class);
      PrimitiveAssociationSemantics.set(workflow, "version", Integer.valueOf(10000000), Integer.class);
    }
    // Runs after the renames, so the two renamed workflows already have a version and are not
    // touched here.
    Sequence.fromIterable(QueryOperations.queryGetAll("Workflow")).visitAll(new IVisitor<Entity>() {
      public void visit(Entity w) {
        Object version = PrimitiveAssociationSemantics.get(w, "version", null);
        if (version == null) {
          // A workflow already named "@jetbrains/youtrack-scripting-api" without a version keeps
          // it null; any other, such as one named "my-rules", gets version 0.
          if (notEqualsNullSafe(PrimitiveAssociationSemantics.get(w, "name", String.class, null), "@jetbrains/youtrack-scripting-api")) {
            PrimitiveAssociationSemantics.set(w, "version", Integer.valueOf(0), Integer.class);
          }
        }
      }
    });
    ApplicationMetaDataImpl metaData = (ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(appMetaData, "ApplicationMetaData");
    metaData.saveAsAppliedRefactoring(getName(), appMetaData);
  }

  private static boolean notEqualsNullSafe(final Object one, final Object another) {
    // A null name counts as different from a non-null string, so a workflow with no name also gets
    // version 0.
    return one != null ? !one.equals(another) : one != another;
  }
}
