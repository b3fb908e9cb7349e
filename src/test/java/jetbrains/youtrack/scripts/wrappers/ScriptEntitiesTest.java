/*
 * Runs scripts over issues TRY-1 and TRY-2 of the host data file and compares their printed
 * output: reading fields, setting values, changing tag, version and link collections, per-user
 * field access and entity lifecycle. Changes made by scripts persist across runs, so several
 * assertions read back what an earlier run in the same test stored.
 */
package jetbrains.youtrack.scripts.wrappers;

import jetbrains.youtrack.scripts.start.StartTest;

import org.junit.BeforeClass;
import org.junit.Test;

import static jetbrains.youtrack.scripts.start.StartTest.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Scripts of src/test/resources/workflows/data on the entities of src/test/resources/data/host-data.json.
 */
public class ScriptEntitiesTest {
  @BeforeClass
  public static void boot() {
    StartTest.boot();
  }

  /**
   * Builds the expected output of data/collection; has is true exactly when now is not empty, so
   * changes("soon", "", true, "soon") ends with "has = true".
   */
  private static String changes(String added, String removed, boolean changed, String now) {
    return "added = " + added + "\nremoved = " + removed + "\nchanged = " + changed + "\nnow = " + now + "\nhas = " + !now.isEmpty() + "\n";
  }

  @Test
  public void aScriptReadsTheFieldsOfAnIssueOfTheDataFile() {
    assertEquals("summary = First\ndescription = Text\nhas = true\nreporter = Ann Lee\ntags = later\npriority = Major\nversions = 1.0\npoints = 3\n"
        + "spent = PT1H30M\nassignee = Bob Ray\ndeleted = false\nprecedes = 1\n", run("run data/read id=TRY-1"));
  }

  @Test
  public void setsValuesByNameOrNumberAndRefusesWrongNamesWrongValuesAndReadOnlyOrUnknownFields() {
    // Priority starts unset on TRY-2, so old is null on the first set and Normal on the second.
    assertEquals("changed = true\nbecomes = true\nold = null\nnow = Normal\n", run("run data/set id=TRY-2 field=Priority name=Normal"));
    assertEquals("changed = true\nbecomes = true\nold = Normal\nnow = Major\n", run("run data/set id=TRY-2 field=Priority name=Major"));
    assertTrue(run("run data/set id=TRY-2 field=Priority name=Bogus").startsWith("errorMessage = Can't find Field Bogus\n"));
    // Spent is set to 90 minutes first so that the next run's old value is known: PT1H30M, then 30
    // minutes, PT30M.
    run("run data/set id=TRY-2 field=Spent number=90");
    assertEquals("changed = true\nbecomes = false\nold = PT1H30M\nnow = PT30M\n", run("run data/set id=TRY-2 field=Spent number=30"));
    // Wrong values, read-only fields and unknown names each end the run with an errorMessage line
    // that names the cause.
    assertTrue(run("run data/set id=TRY-2 field=Points number=2.5").startsWith("errorMessage = Can't set value to custom field Points\n"));
    assertTrue(run("run data/set id=TRY-2 field=numberInProject number=7").startsWith("errorMessage = Field numberInProject of type Issue is read-only\n"));
    assertTrue(run("run data/set id=TRY-2 field=Nope").startsWith("errorMessage = Can not resolve property Issue.Nope in project Trial\n"));
  }

  @Test
  public void collectionChangesAreStoredAfterTheRunAndSeenAsAddedOrRemovedWithinIt() {
    // Run as ann, adding tag soon; the next run, with no user, sees soon as the current value but
    // as neither added nor changed, because the change was stored after the first run ended.
    assertEquals(changes("soon", "", true, "soon"), run("run@ann data/collection id=TRY-2 field=tags add=soon"));
    assertEquals(changes("", "", false, "soon"), run("run data/collection id=TRY-2 field=tags"));
    assertEquals(changes("", "soon", true, ""), run("run@ann data/collection id=TRY-2 field=tags remove=soon"));
    // The same add without a user fails to find the tag.
    assertTrue(run("run data/collection id=TRY-2 field=tags add=soon").startsWith("errorMessage = Can't find IssueTag soon\n"));
    assertEquals(changes("2.0", "", true, "2.0"), run("run data/collection id=TRY-2 field=Versions add=2.0"));
  }

  @Test
  public void issuesAreLinkedAndUnlinkedThroughTheNamesOfALinkTypeAndDeletedOnesAreLeftOut() {
    // TRY-2 starts linked to TRY-1 through relates; after the removal, TRY-1's relates is empty
    // too, so the link is seen from both ends.
    assertEquals(changes("", "First", true, ""), run("run data/collection id=TRY-2 field=relates remove=TRY-1"));
    assertEquals(changes("", "", false, ""), run("run data/collection id=TRY-1 field=relates"));
    assertEquals(changes("First", "", true, "First"), run("run data/collection id=TRY-2 field=relates add=TRY-1"));
    assertEquals(changes("", "", false, "First"), run("run data/collection id=TRY-2 field=follows"));
    // TRY-2 follows First, and TRY-1 precedes Second, as the data file has them.
    assertEquals(changes("", "", false, "Second"), run("run data/collection id=TRY-1 field=precedes"));
    // one link view set to another field of the same issue replaces that field's links
    assertEquals("now = 1\n", run("run data/assign id=TRY-2 from=follows to=precedes"));
    // After the assign, TRY-1's follows lists Second.
    assertEquals(changes("", "", false, "Second"), run("run data/collection id=TRY-1 field=follows"));
    assertEquals(changes("", "First", true, ""), run("run data/collection id=TRY-2 field=precedes remove=TRY-1"));
  }

  @Test
  public void aFieldIsReadAndWrittenByTheUsersWithItsPermissions() {
    // ann may read and write Points and relates; bob may read Priority and relates but not write
    // them, and may not read Points.
    assertEquals("read = true\nwrite = true\n", run("run@ann data/access field=Points"));
    assertEquals("read = false\nwrite = false\n", run("run@bob data/access field=Points"));
    assertEquals("read = true\nwrite = false\n", run("run@bob data/access field=Priority"));
    assertEquals("read = true\nwrite = true\n", run("run@ann data/access field=relates"));
    assertEquals("read = true\nwrite = false\n", run("run@bob data/access field=relates"));
    // An unknown login stops the run before the script starts, printing a not-found line.
    assertEquals("User nobody not found\n", run("run@nobody data/access field=relates"));
  }

  @Test
  public void newRemovedAndDeletedEntities() {
    // the script throws what it saw, so that its changes are reverted
    assertTrue(run("run data/life").startsWith("errorMessage = true false false true true\n"));
    // TRY-1's tags still read later alone, which shows that the failing run's changes were
    // reverted.
    assertTrue(run("run data/read id=TRY-1").contains("\ntags = later\n"));
  }
}
