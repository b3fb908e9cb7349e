/*
 * Tests jobs the host runs: data refactorings at start on an old data file, audit lines for
 * package and script changes, and debug-mode reloads from source files. A root-logger appender
 * collects events from the security logger and from loggers ending in AuditListener into log. Each
 * audit test clears log first. Some tests start a separate JVM on the test class path, either this
 * class's main with a data option or Main with debug properties, and read its stdout. The rest
 * work in-process through StartTest and restore system properties and script texts in finally
 * blocks.
 */
package jetbrains.youtrack.scripts.refactoring;

import com.jetbrains.teamsys.dnq.association.AggregationAssociationSemantics;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.URI;
import java.net.http.*;
import java.nio.file.*;
import java.util.*;
import java.util.function.Predicate;

import jetbrains.charisma.persistence.user.*;
import jetbrains.exodus.database.*;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.youtrack.scripts.loader.ScriptsLoaders;
import jetbrains.youtrack.scripts.persistence.*;
import jetbrains.youtrack.scripts.scheduling.ScriptingWatchFilesContentScheduling;
import jetbrains.youtrack.scripts.start.*;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.*;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Property;
import org.junit.*;
import org.springframework.context.support.GenericXmlApplicationContext;

import static org.junit.Assert.*;

/** The jobs the host runs: data refactorings at start, the audit log of script changes, the debug-mode reload. */
public class HostJobsTest {
  static final String DATA = HostJobsTest.class.getResource("/refactorings/old-packages.json").getPath();
  static final List<String> log = new ArrayList<>();
  static final AbstractAppender appender = new AbstractAppender("audit", null, null, true, Property.EMPTY_ARRAY) {
    public void append(LogEvent e) {
      // The regex keeps "security" and any logger ending in AuditListener; replaceAll strips the
      // package prefix, e.g. "x.y.ScriptsAuditListener" becomes "ScriptsAuditListener".
      if (e.getLoggerName().matches("security|.*AuditListener")) log.add(e.getLoggerName().replaceAll(".*\\.", "") + ": " + e.getMessage().getFormattedMessage());
    }
  };

  @BeforeClass
  public static void boot() {
    StartTest.boot();
    // Started, then attached to the root logger so it sees events from every logger.
    appender.start();
    ((Logger) LogManager.getRootLogger()).addAppender(appender);
  }

  @AfterClass
  public static void detach() {
    ((Logger) LogManager.getRootLogger()).removeAppender(appender);
  }

  /** Boots on the options, prints the packages the loaders did not store (they set autoAttach) and runs mine/rule. */
  public static void main(String[] args) {
    // Entry point of the child JVM in aStartOnOldPackagesAppliesEachRefactoring; args carry the
    // --data option.
    GenericXmlApplicationContext context = Main.boot(args);
    System.out.print(StartTest.read(() -> dump(p -> p.getProperty("autoAttach") == null)));
    // The run's output is the last line of what the child prints.
    Main.execute(context, "run mine/rule", System.out);
    context.close();
  }

  /** A line per package: name, version, converted, readOnly, allowAutoUpdate, then its scripts' types, names and texts. */
  static String dump(Predicate<TransientEntityImpl> which) {
    // Both sets sort by text, so the dump does not depend on store order.
    TreeSet<String> lines = new TreeSet<>();
    for (Entity e : TransientEntityStore.getInstance().all("Workflow")) {
      TransientEntityImpl p = (TransientEntityImpl) e;
      TreeSet<String> scripts = new TreeSet<>();
      // Each script is rendered as "type name: text", so Script and WorkflowRule entities can be
      // told apart.
      p.getLinks("rules").forEach(s -> scripts.add(s.getType() + " " + ((TransientEntityImpl) s).getProperty("name") + ": " + s.getBlobString("script")));
      // Missing properties print as null, e.g. "[mine, 0, null, null, null]".
      if (which.test(p)) lines.add(Arrays.asList(p.getProperty("name"), p.getProperty("version"), p.getProperty("converted"), p.getProperty("readOnly"), p.getProperty("allowAutoUpdate")) + " " + scripts + "\n");
    }
    return String.join("", lines);
  }

  /** Starts a JVM on the class path and the folder (if any) with the arguments. */
  static Process java(File err, Path folder, String... args) throws Exception {
    List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path") + File.pathSeparator + folder));
    command.addAll(Arrays.asList(args));
    // stderr goes to err; stdin and stdout stay pipes for the caller.
    return new ProcessBuilder(command).redirectError(err).start();
  }

  @Test
  public void aStartOnOldPackagesAppliesEachRefactoring() throws Exception {
    Process start = java(File.createTempFile("i9-start", ".log"), null, HostJobsTest.class.getName(), "--data=" + DATA);
    // readAllBytes waits until the child closes stdout, so the whole dump plus the run output is
    // compared at once.
    assertEquals("[@jetbrains/youtrack-scripting-api, 10000000, null, true, null] [Script entities: // The JS stubs of the entities: read over REST, the text of this script is rendered from the entities' metadata.\n"
        + ", Script version: exports.version = 'api';\n, WorkflowRule api: 'i.isReported';]\n"
        + "[@jetbrains/youtrack-scripting-api-import, 10000000, null, null, null] [WorkflowRule imp: 'i.reported';]\n"
        + "[@jetbrains/youtrack-workflow-a, 1, null, null, true] []\n"
        + "[@jetbrains/youtrack-workflow-b, 1, null, null, false] [WorkflowRule rule: 1;]\n"
        + "[mine, 0, null, null, null] [WorkflowRule rule: exports.a = 'i.isReported i.isStarred i.becomesReported';]\n"
        + "[mps, 2, null, null, null] [WorkflowRule rule: 'i.reported';]\n"
        + "[ro, 2, null, true, null] [WorkflowRule rule: 'i.reported';]\n"
        + "a = i.isReported i.isStarred i.becomesReported\n", new String(start.getInputStream().readAllBytes()));
  }

  static String createPackage(boolean autoAttach) {
    return StartTest.read(() -> {
      // Creates package "audit" with one script "a" in one transaction and returns the script id
      // for the REST path; autoAttach changes the audit wording.
      TransientEntityImpl pkg = (TransientEntityImpl) WorkflowImpl.constructor("audit");
      pkg.setProperty("autoAttach", autoAttach);
      TransientEntityImpl script = (TransientEntityImpl) ScriptImpl.constructor("a");
      script.setBlobString("script", "exports.a = 1;");
      AggregationAssociationSemantics.setManyToOne(pkg, "rules", "workflow", script);
      return script.getId().toString();
    });
  }

  static TransientEntityImpl find(String pkg) {
    // Uses version 0 and matches on name and version; the tests call it for packages createPackage
    // made.
    return (TransientEntityImpl) WorkflowImpl.findOrCreate(pkg, 0, new String[]{"name", "version"});
  }

  static Object remove(Entity e) {
    TransientEntityStore.getInstance().session().remove((TransientEntityImpl) e);
    return null;
  }

  @Test
  public void renamingAScriptOverRestWritesTheSecurityLog() throws Exception {
    log.clear();
    String url = "http://localhost:" + StartTest.context.getBean(HttpServer.class).getAddress().getPort() + "/api/admin/scripts/" + createPackage(false);
    HttpResponse<String> response = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(url))
        .POST(HttpRequest.BodyPublishers.ofString("{\"name\": \"b\"}")).build(), HttpResponse.BodyHandlers.ofString());
    // The package is removed before the assertions, so a failing check does not leave it behind.
    StartTest.read(() -> remove(find("audit")));
    assertEquals(200, response.statusCode());
    // Without a current user, creation and removal lines come from the listener loggers, while the
    // rename goes to security; the script's removal is logged before its package's.
    assertEquals("[ScriptPackageAuditListener: New script package [audit] created, ScriptsAuditListener: Script [a] created., "
        + "security: Script [a] renamed to [b], ScriptsAuditListener: Script [b] removed, ScriptPackageAuditListener: Script package [audit] removed]", log.toString());
  }

  @Test
  public void auditLinesGoToTheSecurityLogWithACurrentUserElseToTheListenersLog() {
    log.clear();
    createPackage(true);
    CurrentUserProvider users = (CurrentUserProvider) StartTest.context.getBean("currentUser");
    // Setting root as current user sends every change line to the security logger; it is cleared
    // in finally.
    users.set(StartTest.read(() -> UserImpl.findUser("root")));
    try {
      StartTest.read(() -> {
        find("audit").setProperty("name", "audit2");
        ((TransientEntityImpl) find("audit2").getLink("rules")).setBlobString("script", "exports.a = 2;");
        return null;
      });
      StartTest.read(() -> remove(find("audit2")));
    } finally {
      users.set(null);
    }
    assertEquals("[ScriptPackageAuditListener: New autoAttached script package [audit] created, ScriptsAuditListener: Script [a] created., "
        + "security: Script package [audit]  renamed to [audit2] by null, security: Script [a] script updated, "
        + "security: Script [a] removed, security: Script package [audit2] removed]", log.toString());
  }

  @Test
  public void inDebugModeAnEditedSourceFileReplacesTheScriptWithinSeconds() throws Exception {
    Path dir = Files.createTempDirectory("i9-debug");
    // cp/workflows/dbg is on the child's class path as the packaged source;
    // youtrack-workflow/source/dbg under the source root is where debug mode reads edited text.
    Files.createDirectories(dir.resolve("cp/workflows/dbg"));
    Files.createDirectories(dir.resolve("youtrack-workflow/source/dbg"));
    Files.writeString(dir.resolve("cp/workflows/dbg/package.json"), "{\"name\": \"dbg\"}");
    Files.writeString(dir.resolve("cp/workflows/dbg/x.js"), "exports.v = 1;");
    File err = dir.resolve("err.log").toFile();
    // The -D options come before the main class so the JVM applies them as system properties.
    Process start = java(err, dir.resolve("cp"), "-Dwebr.debugMode=true", "-Djetbrains.youtrack.scriptSourceRoot=" + dir + "/", Main.class.getName());
    // Autoflush sends each command to the child at once.
    PrintStream in = new PrintStream(start.getOutputStream(), true);
    BufferedReader out = new BufferedReader(new InputStreamReader(start.getInputStream()));
    in.println("run dbg/x");
    assertEquals("v = 1", out.readLine());
    // The CRLF ending shows the reloaded text is run as "v = 2".
    Files.writeString(dir.resolve("youtrack-workflow/source/dbg/x.js"), "exports.v = 2;\r\n");
    String line = null;
    // Polls every 500 ms for up to 15 s, sending one run and reading one line per round, until "v
    // = 2" appears.
    for (long end = System.currentTimeMillis() + 15000; !"v = 2".equals(line) && System.currentTimeMillis() < end; Thread.sleep(500)) {
      in.println("run dbg/x");
      line = out.readLine();
    }
    // Closing stdin ends the child's input; waitFor then lets its stderr be read complete.
    in.close();
    start.waitFor();
    assertEquals("v = 2", line);
    // greet/hello has no file under the temporary source root, and the failed read is logged
    // without stopping the reload.
    assertTrue(Files.readString(err.toPath()).contains("Failed to read script hello from file " + dir + "/youtrack-workflow/source/greet/hello.js"));
  }

  @Test
  public void aScriptWithAFilePathKeepsItsTextAtALoadAndTakesItsFileWithoutCrInDebugModeOnly() throws Exception {
    Path file = Files.createTempFile("i9-add", ".js");
    Files.writeString(file, "exports.add = 1;\r\n");
    String original = StartTest.read(() -> StartTest.script("calc", "add").getScript());
    // The stored text differs from the file's text, so the test can see which one wins.
    edit("calc", "add", file.toString(), "exports.add = 0;");
    ScriptingWatchFilesContentScheduling watch = new ScriptingWatchFilesContentScheduling();
    try {
      // A loader rescan keeps the stored text, even though the script has a file path.
      StartTest.context.getBean(ScriptsLoaders.class).changed();
      watch.execute();
      // Outside debug mode the watch job is not scheduled, and execute changed nothing.
      assertFalse(watch.shouldSchedule());
      assertEquals("exports.add = 0;", StartTest.read(() -> StartTest.script("calc", "add").getScript()));
      System.setProperty("webr.debugMode", "true");
      assertTrue(watch.shouldSchedule());
      watch.execute();
      // In debug mode execute takes the file with CR removed: "exports.add = 1;\r\n" becomes
      // "exports.add = 1;\n".
      assertEquals("exports.add = 1;\n", StartTest.read(() -> StartTest.script("calc", "add").getScript()));
      System.setProperty("hosted", "true");
      // The hosted property turns scheduling off even in debug mode.
      assertFalse(watch.shouldSchedule());
    } finally {
      System.clearProperty("webr.debugMode");
      System.clearProperty("hosted");
      // Restores the text and clears the file path.
      edit("calc", "add", null, original);
    }
  }

  @Test
  public void inDebugModeASourceFileThatDoesNotParseKeepsItsTextAndStopsNoOtherReload() throws Exception {
    // bad does not parse, while good does.
    Path bad = Files.createTempFile("i13-bad", ".js"), good = Files.createTempFile("i13-good", ".js");
    Files.writeString(bad, "exports.v = (1 + ;");
    Files.writeString(good, "exports.v = 2;");
    String[] texts = StartTest.read(() -> new String[]{StartTest.script("calc", "add").getScript(), StartTest.script("greet", "fail").getScript()});
    edit("calc", "add", bad.toString(), texts[0]);
    edit("greet", "fail", good.toString(), texts[1]);
    System.setProperty("webr.debugMode", "true");
    try {
      new ScriptingWatchFilesContentScheduling().execute();
      // calc/add keeps its old text while greet/fail takes its file, so one failing parse does not
      // stop other reloads.
      assertEquals(texts[0] + "|exports.v = 2;", StartTest.read(() -> StartTest.script("calc", "add").getScript() + "|" + StartTest.script("greet", "fail").getScript()));
    } finally {
      System.clearProperty("webr.debugMode");
      edit("calc", "add", null, texts[0]);
      edit("greet", "fail", null, texts[1]);
    }
  }

  static void edit(String pkg, String name, String filePath, String text) {
    // Sets filePath and text in one transaction; a null filePath detaches the script from any
    // file.
    StartTest.read(() -> {
      StartTest.script(pkg, name).getEntity().setProperty("filePath", filePath);
      StartTest.script(pkg, name).setScript(text);
      return null;
    });
  }
}
