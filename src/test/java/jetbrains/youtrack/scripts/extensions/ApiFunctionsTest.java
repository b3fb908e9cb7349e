/*
 * Boots the module once for the class, runs workflow commands through StartTest.run and compares
 * the printed output with expected text. The tests cover static methods available only for
 * imports, refusals printed as errorMessage, lookups that skip some issues, and the hooks around
 * issue copying. Two tests add handlers to shared global lists and remove them in finally, so the
 * handlers do not reach later tests.
 */
package jetbrains.youtrack.scripts.extensions;

import java.util.ArrayList;
import java.util.List;

import jetbrains.charisma.persistent.PersistentKt;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.youtrack.api.application.ApplicationKt;
import jetbrains.youtrack.api.statistics.StatisticsFeatureDescription;
import jetbrains.youtrack.api.statistics.StatisticsKt;
import jetbrains.youtrack.scripts.start.StartTest;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

import org.junit.BeforeClass;
import org.junit.Test;

import static jetbrains.youtrack.scripts.start.StartTest.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Scripts of src/test/resources/workflows/ktapi call the API functions of extensions/ on the data of host-data.json.
 */
public class ApiFunctionsTest {
  /**
   * The leading space separates it from the preceding word of the command, where it becomes the
   * script's id parameter.
   */
  private static final String IMPORTED = " id=https://origin.example/issue/OLD-7";

  @BeforeClass
  public static void boot() {
    // Boot happens once, so every test runs against the same context and store.
    StartTest.boot();
  }

  @Test
  public void anImportScriptCallsEveryApiFunction() {
    // Lines appear in the order the script set its outputs, because Main collects them in a
    // LinkedHashMap.
    assertEquals("found = Imported | bob | later,Star | staff | Normal | Draft\norigin = https://origin.example/issue/OLD-7 OLD-7\n"
        + "copy = Imported | root | later | staff | Normal | Draft\ncopyTo = Imported | root | later | staff | Normal | Draft\n"
        + "createCopy = Imported | root | later | staff | Normal | Draft\nmade = Made | root |  |  |  | \njson = Json | root |  |  |  | \n"
        + "imported =  |  |  |  |  | \ncreated =  | root |  |  |  | \nnumbers = 1,3\nvisibleName = root\ngroup = staff false false\n",
        run("run:import ktapi/all" + IMPORTED));
  }

  @Test
  public void missingJsonAttributesUnknownProjectsAndCopiesWithoutThePermissionAreRefused() {
    // startsWith is used because after the errorMessage line Main also prints the exception
    // message.
    assertTrue(run("run ktapi/call json=x").startsWith(
        "errorMessage = Can not call method Issue. The parameter must have the following attributes: (reporter project summary)\n"));
    assertTrue(run("run ktapi/call project=NOPE").startsWith("errorMessage = Project with short name NOPE not found\n"));
    // The same call made under another login is refused the copy.
    assertTrue(run("run:import@ann ktapi/call copy=createCopy" + IMPORTED).startsWith("errorMessage = You are not permitted to create issue.\n"));
  }

  @Test
  public void importMethodsAreFoundInTheImportDomainOnly() {
    // Without :import the run is in the workflow domain, where findByImportedId is not visible, so
    // Rhino reports it as a missing static method.
    assertTrue(run("run ktapi/call" + IMPORTED).startsWith("errorMessage = Can't find static Issue.findByImportedId() with 1 parameters\n"));
    assertEquals("found = Imported\n", run("run:import ktapi/call" + IMPORTED));
  }

  @Test
  public void draftsAndDeletedIssuesAreNotFoundAndADeletedResultReadsAsNull() {
    // Both ids are expected to be unfound and to print null.
    assertEquals("found = null\n", run("run:import ktapi/call id=OLD-8"));
    assertEquals("found = null\n", run("run:import ktapi/call id=OLD-9"));
    // A copy handler that marks the copy deleted, so the script's copy result reads back as null.
    Function2<Entity, Entity, Unit> delete = (from, to) -> {
      to.setProperty("deleted", true);
      return Unit.INSTANCE;
    };
    PersistentKt.getIssueCopyHandlers().getHandlers().add(delete);
    try {
      assertEquals("found = Imported\ncopy = null\n", run("run:import ktapi/call copy=copy" + IMPORTED));
    } finally {
      PersistentKt.getIssueCopyHandlers().getHandlers().remove(delete);
    }
  }

  @Test
  public void rulesAreIgnoredWhileCreateCopyRunsAndHearAnImportedIssueBeforeAndAfter() {
    List<String> heard = new ArrayList<String>();
    Function2<Entity, Entity, Unit> handler = (from, to) -> {
      // Records whether the copying thread is in the rule engine's ignored set while the handler
      // runs.
      heard.add("ignored " + ApplicationKt.getRuleEngine().getIgnoredThreads().contains(Thread.currentThread()));
      return Unit.INSTANCE;
    };
    // Records each rule call by its before flag; the test expects exactly one before and then one
    // after.
    Function2<Entity, Boolean, Unit> rule = (issue, before) -> {
      heard.add(before ? "before" : "after");
      return Unit.INSTANCE;
    };
    StatisticsFeatureDescription copied = new StatisticsFeatureDescription("issue", "copiedFromWorkflow");
    StatisticsFeatureDescription imported = new StatisticsFeatureDescription("issue", "imported");
    // Counts are taken before the run so that the check holds whatever earlier tests have added.
    long copies = count(copied), imports = count(imported);
    PersistentKt.getIssueCopyHandlers().getHandlers().add(handler);
    ApplicationKt.getRuleEngine().getRules().add(rule);
    try {
      assertEquals("found = Imported\ncopy = Imported\n", run("run:import ktapi/call copy=createCopy new=1" + IMPORTED));
      assertEquals(List.of("ignored true", "before", "after"), heard);
      // One createCopy adds exactly one to both the copiedFromWorkflow counter and the imported
      // counter.
      assertEquals(List.of(copies + 1, imports + 1), List.of(count(copied), count(imported)));
    } finally {
      PersistentKt.getIssueCopyHandlers().getHandlers().remove(handler);
      ApplicationKt.getRuleEngine().getRules().remove(rule);
    }
  }

  private static long count(StatisticsFeatureDescription feature) {
    // A feature that was never counted reads as 0.
    return StatisticsKt.getStatisticsService().getCounts().getOrDefault(feature, 0L);
  }
}
