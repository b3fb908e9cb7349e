package jetbrains.youtrack.scripts.refactoring;

import com.jetbrains.teamsys.dnq.association.AggregationAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.charisma.refactoring.Refactoring;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.scripts.persistence.WorkflowImpl;

public class RefactoringRemoveObsoleteScripts extends Refactoring {

  /**
   * Every Script that is not a WorkflowRule is removed: each is attached to a new workflow named
   * "$$fake" through its "workflow" link and the workflow's "rules" collection, the session is
   * flushed, the workflow is removed, and the refactoring is recorded as applied.
   */
  public void apply(final Entity appMetaData) {
    // a temporary workflow collects all non-rule scripts so they are removed together with it
    final Entity workflow = WorkflowImpl.constructor("$$fake");
    Sequence.fromIterable(QueryOperations.queryGetAll("Script")).where(new IWhereFilter<Entity>() {
      public boolean accept(final Entity s) {
        return !DnqUtils._instanceOf(s, "WorkflowRule");
      }
    }).visitAll(new IVisitor<Entity>() {
      public void visit(Entity e) {
        // Sets the script's workflow link to the temporary workflow and adds it to that workflow's
        // rules, moving it away from any workflow it had before.
        AggregationAssociationSemantics.setManyToOne(workflow, "rules", "workflow", e);
      }
    });
    // Flushes the session so the reassignments are saved before the temporary workflow is removed.
    DnqUtils.getCurrentTransientSession().flush();
    EntityOperations.remove(workflow);
    ApplicationMetaDataImpl metaData = (ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(appMetaData, "ApplicationMetaData");
    metaData.saveAsAppliedRefactoring(getName(), appMetaData);
  }
}
