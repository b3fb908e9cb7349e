/*
 * Boots the script host once per process and gives the tests their helpers: run executes a command
 * line and returns what it printed, read runs a block in a store transaction, and script looks up
 * a stored rule by package and name. Its own tests check that workflow packages load from the
 * class path, that a reload modifies only changed scripts, that a package.json without a name
 * fails the load, and what a run prints on success and on each kind of failure.
 */
package jetbrains.youtrack.scripts.start;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.Supplier;

import jetbrains.exodus.database.TransientEntityStore;
import jetbrains.youtrack.scripts.loader.ScriptsLoaders;
import jetbrains.youtrack.scripts.persistent.XdScript;
import jetbrains.youtrack.scripts.persistent.XdScriptPackage;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.support.GenericXmlApplicationContext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class StartTest {
  public static GenericXmlApplicationContext context;

  /**
   * The store is one per process, so every test class boots through here, once.
   */
  @BeforeClass
  public static synchronized void boot() {
    // The null check together with synchronized makes later calls, from this or another test
    // class, reuse the running context.
    if (context == null) {
      // The properties are set before Main.boot; this 1000 ms workflow timeout is what the loop
      // failure in failuresPrintTheErrorMessage reports as 1,000 milliseconds.
      System.setProperty("youtrack.workflow.timeout", "1000");
      System.setProperty("application.version", "2024.1");
      System.setProperty("application.build", "5000");
      // The data file is taken from the test class path and supplies the entities that the scripts
      // read.
      context = Main.boot("--port=0", "--data=" + StartTest.class.getResource("/data/host-data.json").getPath());
    }
  }

  public static String run(String line) {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    // Everything Main.execute prints goes to a byte buffer, which becomes the returned string.
    Main.execute(context, line, new PrintStream(bytes, true));
    return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
  }

  public static <T> T read(Supplier<T> block) {
    // Store access in these tests is wrapped in this call; the block's value is returned from the
    // transaction.
    return TransientEntityStore.getInstance().transactional(false, null, false, s -> block.get());
  }

  public static XdScript script(String pkg, String name) {
    XdScriptPackage p = XdScriptPackage.Companion.find(pkg);
    // Returns the first rule whose name matches, or null when none does.
    for (XdScript s : kotlinx.dnq.query.XdQueryKt.toList(p.getRules())) {
      if (name.equals(s.getName())) return s;
    }
    return null;
  }

  @Test
  public void loadsPackagesFromTheClassPath() {
    assertEquals("Calculator|true|true|0", read(() -> {
      XdScriptPackage calc = XdScriptPackage.Companion.find("calc");
      return calc.getTitle() + "|" + calc.getReadOnly() + "|" + calc.getAutoAttach() + "|" + calc.getVersion();
    }));
    assertEquals("greet|false", read(() -> XdScriptPackage.Companion.find("greet").getTitle() + "|" + XdScriptPackage.Companion.find("greet").getAutoAttach()));
    assertEquals("exports.add = function (a, b) { return a + b; };\n", read(() -> script("calc", "add").getScript()));
    // Loading stamps each script with a positive updated time.
    assertTrue(read(() -> script("calc", "add").getUpdated()) > 0);
    assertEquals("10000000|true", read(() -> XdScriptPackage.Companion.find("tools").getVersion() + "|" + XdScriptPackage.Companion.find("tools").getReadOnly()));
  }

  @Test
  public void reloadModifiesChangedScriptsOnlyAndLeavesTheCloneIssuePackageAlone() throws Exception {
    Path add = Paths.get(StartTest.class.getResource("/workflows/calc/add.js").toURI());
    Path hello = Paths.get(StartTest.class.getResource("/workflows/greet/hello.js").toURI());
    String original = new String(Files.readAllBytes(add), StandardCharsets.UTF_8);
    long helloUpdated = read(() -> script("greet", "hello").getUpdated());
    try {
      // Written with CRLF line endings and a multiplication; the next assertion shows that the
      // stored copy ends with LF only.
      Files.write(add, "exports.add = function (a, b) { return a * b; };\r\n".getBytes(StandardCharsets.UTF_8));
      // The modification time is pushed 5 seconds ahead so that the loader treats the file as
      // changed.
      add.toFile().setLastModified(System.currentTimeMillis() + 5000);
      context.getBean(ScriptsLoaders.class).changed();
      assertEquals("exports.add = function (a, b) { return a * b; };\n", read(() -> script("calc", "add").getScript()));
      // hello was not edited, so its updated time must stay as it was.
      assertEquals(helloUpdated, (long) read(() -> script("greet", "hello").getUpdated()));
      assertNull(read(() -> script("@jetbrains/youtrack-workflow-clone-issue", "clone")));
    } finally {
      // The original text is written back and reloaded so that other tests see add as before.
      Files.write(add, original.getBytes(StandardCharsets.UTF_8));
      context.getBean(ScriptsLoaders.class).changed();
    }
  }

  @Test
  public void aPackageJsonWithoutANameFailsTheLoad() throws Exception {
    // Resolves the workflows folder on the class path and adds a package beside the others whose
    // package.json has no name.
    File dir = new File(new File(StartTest.class.getResource("/workflows").toURI()), "unnamed");
    dir.mkdirs();
    File json = new File(dir, "package.json");
    Files.write(json.toPath(), "{\"title\": \"x\"}".getBytes(StandardCharsets.UTF_8));
    try {
      context.getBean(ScriptsLoaders.class).changed();
      fail();
    } catch (IllegalArgumentException e) {
      assertTrue(e.getMessage().endsWith("does not declare package name"));
    } finally {
      // Cleanup runs even when the load does not throw, so the unnamed package does not break
      // later reloads.
      json.delete();
      dir.delete();
    }
  }

  @Test
  public void runsAStoredScriptWithItsRequiresAndParameters() {
    assertEquals("greeting = Hello, Ann\nsum = 5\napi = api\n", run("run greet/hello name=Ann"));
    assertEquals("version = 1.0.0\n", run("run tools/version"));
  }

  @Test
  public void failuresPrintTheErrorMessage() {
    assertEquals("errorMessage = boom\nParsing or evaluation exception: boom\n", run("run greet/fail"));
    // Scripts may not reach Java classes such as java.util.LinkedHashMap.
    assertTrue(run("run greet/java").startsWith("errorMessage = Access to Java class java.util.LinkedHashMap is prohibited."));
    assertTrue(run("run greet/missing").contains("Script calc/nothing not found"));
    assertTrue(run("run greet/loop").startsWith("errorMessage = Execution of a rule took more than 1,000 milliseconds"));
    // An unknown script prints only the not-found line, with no errorMessage prefix, unlike a
    // missing require inside a script.
    assertEquals("Script greet/none not found\n", run("run greet/none"));
    // An unknown command prints the usage, which shows the run syntax: optional :import, optional
    // @login, package/script and name=value pairs.
    assertEquals("usage: run[:import][@<login>] <package>/<script> [name=value ...]\n", run("walk"));
  }
}
