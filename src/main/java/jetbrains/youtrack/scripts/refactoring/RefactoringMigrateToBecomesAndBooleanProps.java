/*
 * One-time migration that rewrites the text of user-editable workflow scripts. It selects Script
 * entities whose workflow is not an MPS package, not read-only and not named as the import
 * package, applies every textual replacement in REPLACEMENTS to each script's text, and saves the
 * result. It then records its own name as applied in the application metadata.
 */
package jetbrains.youtrack.scripts.refactoring;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.HashMap;
import java.util.Map;

import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.charisma.refactoring.Refactoring;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.internal.collections.runtime.IMapping;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.scripts.persistence.WorkflowImpl;

public class RefactoringMigrateToBecomesAndBooleanProps extends Refactoring {

  /**
   * Plain substring replacements applied with String.replace, so each key is replaced wherever it
   * occurs, also inside a longer name; for example "issue.starred" becomes "issue.isStarred" and
   * "x.becomesResolved()" becomes "x.becomesResolved". HashMap order is unspecified, so the
   * replacements run in no fixed order.
   */
  private static Map<String, String> REPLACEMENTS = new HashMap<String, String>();

  static {
    REPLACEMENTS.put(".becomesReported()", ".becomesReported");
    REPLACEMENTS.put(".becomesResolved()", ".becomesResolved");
    REPLACEMENTS.put(".becomesUnresolved()", ".becomesUnresolved");
    REPLACEMENTS.put(".resolutionTime", ".resolved");
    REPLACEMENTS.put(".reported", ".isReported");
    REPLACEMENTS.put(".starred", ".isStarred");
    REPLACEMENTS.put(".banned", ".isBanned");
    REPLACEMENTS.put(".archived", ".isArchived");
    REPLACEMENTS.put(".released", ".isReleased");
    REPLACEMENTS.put(".addNewUser", ".isAutoJoin");
    REPLACEMENTS.put(".allUsersGroup", ".isAllUsersGroup");
  }

  public void apply(final Entity appMetaData) {

    Sequence.fromIterable(QueryOperations.queryGetAll("Script")).where(new IWhereFilter<Entity>() {
      public boolean accept(final Entity s) {
        // A script is migrated only when all three conditions on its workflow hold; workflows that
        // are MPS packages, read-only, or named WorkflowImpl.IMPORT_PACKAGE keep their scripts
        // unchanged.
        return !((WorkflowImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(s, "workflow"), "Workflow")).isMpsPackage(AssociationSemantics.getToOne(s, "workflow")) && !PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(s, "workflow"), "readOnly", Boolean.class, null) && !equalsNullSafe(PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(s, "workflow"), "name", String.class, null), WorkflowImpl.IMPORT_PACKAGE);
      }
    }).visitAll(new IVisitor<Entity>() {
      public void visit(final Entity s) {
        // Reads the blob as a string, rewrites it and stores it back with newlines normalized by
        // setBlobWithFixedNewlines.
        PrimitiveAssociationSemantics.setBlobWithFixedNewlines(s, "script", replace(PrimitiveAssociationSemantics.getBlobAsString(s, "script")));
      }
    });
    ApplicationMetaDataImpl metaData = (ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(appMetaData, "ApplicationMetaData");
    metaData.saveAsAppliedRefactoring(getName(), appMetaData);
  }

  private String replace(String text) {
    // A mutable holder is needed because the anonymous visitor below cannot reassign the captured
    // local variable.
    final Wrappers._T<String> textHolder = new Wrappers._T<String>(text);
    // Null or empty script text is returned unchanged without running any replacement.
    if (isNotEmpty(textHolder.value)) {
      MapSequence.fromMap(REPLACEMENTS).visitAll(new IVisitor<IMapping<String, String>>() {
        public void visit(IMapping<String, String> it) {
          textHolder.value = textHolder.value.replace(it.key(), it.value());
        }
      });
    }
    return textHolder.value;
  }

  private static boolean equalsNullSafe(final Object one, final Object another) {
    // Returns true when both are null, and false when only the first is null.
    return one != null ? one.equals(another) : one == another;
  }

  public static boolean isNotEmpty(String str) {
    return str != null && str.length() > 0;
  }
}
