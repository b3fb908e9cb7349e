/*
 * Exercises the admin scripts REST endpoint over real HTTP, against the server that StartTest.boot
 * starts. boot builds the base URL from the HttpServer bean's port and stores two extra users:
 * guest with no permissions and reader with ADMIN_READ_APP. removeUsers deletes both after all
 * tests. send makes one request with optional Basic credentials and parses the JSON body. get
 * wraps send for an anonymous GET that must answer 200, and id looks up script entity ids inside a
 * read transaction.
 */
package jetbrains.youtrack.scripts.gaprest;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.sun.net.httpserver.HttpServer;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.exodus.database.TransientEntityImpl;
import jetbrains.exodus.database.TransientEntityStore;
import jetbrains.youtrack.gaprest.RestServer;
import jetbrains.youtrack.scripts.log.RollingQueueScriptLogCachingAppender;
import jetbrains.youtrack.scripts.sandbox.Logger;
import jetbrains.youtrack.scripts.start.StartTest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.ThreadContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class RestTest {
  static String base;

  @BeforeClass
  public static void boot() {
    StartTest.boot();
    // base ends in "admin/scripts", so the paths given to send are empty for the list or start
    // with "/", e.g. get("") lists all scripts and get("/" + id) reads one.
    base = "http://localhost:" + StartTest.context.getBean(HttpServer.class).getAddress().getPort() + RestServer.BASE_PATH + "admin/scripts";
    StartTest.read(() -> {
      // Both users are made in one transaction; accessAndReadOnlyRules relies on guest getting 403
      // and reader getting 200 on a read.
      for (String login : new String[]{"guest", "reader"}) {
        TransientEntityImpl user = TransientEntityStore.getInstance().session().create("User");
        PrimitiveAssociationSemantics.set(user, "login", login);
        PrimitiveAssociationSemantics.set(user, "permissions", login.equals("reader") ? "ADMIN_READ_APP" : "");
      }
      return null;
    });
  }

  @AfterClass
  public static void removeUsers() {
    StartTest.read(() -> {
      // The users are looked up by login, so this depends on boot having created them.
      TransientEntityStore.getInstance().session().remove((TransientEntityImpl) UserImpl.findUser("guest"));
      TransientEntityStore.getInstance().session().remove((TransientEntityImpl) UserImpl.findUser("reader"));
      return null;
    });
  }

  static String id(String pkg, String name) {
    // The entity is read inside StartTest.read, and its id string becomes the path segment the
    // endpoint expects.
    return StartTest.read(() -> StartTest.script(pkg, name).getEntity().getId().toString());
  }

  /** Status, then the JSON body. */
  static Object[] send(String method, String path, String body, String login) throws Exception {
    // A null body becomes an empty publisher, so the same method serves GET and POST.
    HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(base + path))
        .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
    if (login != null) {
      // The password part is fixed. The tests expect 401 for an unknown login, 403 for a known
      // login without rights, and success for requests with no header at all.
      request.header("Authorization", "Basic " + Base64.getEncoder().encodeToString((login + ":any").getBytes()));
    }
    HttpResponse<String> response = HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
    // Every body is parsed as JSON, error responses included, so element 1 is a Map for errors;
    // the status is boxed, so assertEquals(200, response[0]) compares two Integers.
    return new Object[]{response.statusCode(), new ObjectMapper().readValue(response.body(), Object.class)};
  }

  static Object get(String path) throws Exception {
    Object[] response = send("GET", path, null, null);
    assertEquals(200, response[0]);
    return response[1];
  }

  @Test
  public void listsAndReadsScripts() throws Exception {
    String id = id("rest", "edit");
    List<Map<String, Object>> all = (List<Map<String, Object>>) get("");
    // calc/add must appear in the list flagged readOnly true.
    assertTrue(all.stream().anyMatch(s -> s.get("id").equals(id("calc", "add")) && s.get("readOnly").equals(true)));
    Map<String, Object> one = (Map<String, Object>) get("/" + id);
    // The map's toString follows the JSON field order the server writes; the script text ends with
    // a newline that the update test restores exactly.
    assertEquals("{id=" + id + ", description=null, name=edit, readOnly=false, script=exports.edited = false;\n, showInScriptList=true}", one.toString());
    // The list entry and the single read must be equal maps.
    assertEquals(all.stream().filter(s -> s.get("id").equals(id)).findFirst().get(), one);
  }

  @Test
  public void updatesAScript() throws Exception {
    String id = id("rest", "edit");
    try {
      // Only description and script are sent, and the name stays "edit", so fields absent from the
      // body are left unchanged.
      Object[] response = send("POST", "/" + id, "{\"description\": \"changed\", \"script\": \"exports.edited = true;\"}", null);
      assertEquals(200, response[0]);
      assertEquals("changed|edit", ((Map<?, ?>) response[1]).get("description") + "|" + ((Map<?, ?>) response[1]).get("name"));
      assertEquals("edited = true\n", StartTest.run("run rest/edit"));
    } finally {
      // The restore puts back a null description and the original text with its trailing newline.
      send("POST", "/" + id, "{\"description\": null, \"script\": \"exports.edited = false;\\n\"}", null);
    }
    assertEquals("edited = false\n", StartTest.run("run rest/edit"));
  }

  @Test
  public void readsAScriptsLogs() throws Exception {
    String id = id("rest", "log");
    StartTest.run("run rest/log");
    // The 5 ms pause puts from after every entry of the first run, so the query returns just the
    // second run's three entries.
    Thread.sleep(5);
    long from = System.currentTimeMillis();
    StartTest.run("run rest/log");
    List<Map<String, Object>> all = (List<Map<String, Object>>) get("/" + id + "/logs");
    // query is a millisecond timestamp; the result must equal the last three entries of the full
    // list.
    List<Map<String, Object>> since = (List<Map<String, Object>>) get("/" + id + "/logs?query=" + from);
    assertEquals(all.subList(all.size() - 3, all.size()), since);
    assertEquals("INFO first root|WARN second 2 root|ERROR third root|", line(since));
    assertTrue((Long) since.get(0).get("timestamp") >= from);
    // The keys are sorted through a TreeSet so the check does not depend on JSON field order.
    assertEquals("[id, level, message, presentation, stacktrace, timestamp, username]", new java.util.TreeSet<>(since.get(0).keySet()).toString());
  }

  @Test
  public void evaluationErrorsAnswer400WithTheApiError() throws Exception {
    // The syntax error is answered with 400, and the text is not stored: the next run still prints
    // edited = false.
    Object[] response = send("POST", "/" + id("rest", "edit"), "{\"script\": \"exports.edited = ;\"}", null);
    assertEquals(400, response[0]);
    assertEquals("{error=Scripting error, description=Parsing or evaluation exception: syntax error (edit#1), developerMessage=Parsing or evaluation exception: syntax error (edit#1), type=text}", response[1].toString());
    assertEquals("edited = false\n", StartTest.run("run rest/edit"));
  }

  /**
   * Joins level, message and username of each entry, each ending in "|", e.g. "INFO first root|".
   */
  static String line(List<Map<String, Object>> entries) {
    StringBuilder line = new StringBuilder();
    for (Map<String, Object> e : entries) {
      line.append(e.get("level")).append(' ').append(e.get("message")).append(' ').append(e.get("username")).append('|');
    }
    return line.toString();
  }

  @Test
  public void accessAndReadOnlyRules() throws Exception {
    String id = id("rest", "edit");
    assertEquals(403, send("GET", "", null, "guest")[0]);
    assertEquals(403, send("GET", "/" + id + "/logs", null, "guest")[0]);
    assertEquals(200, send("GET", "/" + id, null, "reader")[0]);
    assertEquals(403, send("POST", "/" + id, "{\"name\": \"x\"}", "reader")[0]);
    assertEquals(401, send("GET", "", null, "nobody")[0]);
    // The id 0-0 is expected to match no script.
    assertEquals(404, send("GET", "/0-0", null, null)[0]);
    // Even root gets 400 when updating a script in a read-only package.
    Object[] readOnly = send("POST", "/" + id("calc", "add"), "{\"name\": \"x\"}", "root");
    assertEquals("400 The script is read-only", readOnly[0] + " " + ((Map<?, ?>) readOnly[1]).get("description"));
    // Neither the reader's POST nor root's POST renamed anything.
    assertEquals("edit|add", StartTest.read(() -> StartTest.script("rest", "edit").getName() + "|" + StartTest.script("calc", "add").getName()));
  }

  @Test
  public void logRules() throws Exception {
    String id = id("rest", "log");
    Object[] bad = send("GET", "/" + id + "/logs?query=yesterday", null, null);
    assertEquals("400 Incorrect format of query, yesterday can not be parsed as a timestamp", bad[0] + " " + ((Map<?, ?>) bad[1]).get("description"));
    RollingQueueScriptLogCachingAppender cache = StartTest.context.getBean(RollingQueueScriptLogCachingAppender.class);
    // With a cap of two, a run's three entries keep only the newest two; the finally block sets
    // the size back to 1024 so later tests see full history.
    cache.setMaxCacheSize(2);
    try {
      StartTest.run("run rest/log");
      assertEquals("WARN second 2 root|ERROR third root|", line((List<Map<String, Object>>) get("/" + id + "/logs")));
    } finally {
      cache.setMaxCacheSize(1024);
    }
    // The script id in the log4j thread context ties this plain log event to the script. It is
    // removed in finally so later logging on this thread is not attributed to it.
    ThreadContext.put(Logger.MDC_SCRIPT_ID_KEY, id);
    try {
      LogManager.getLogger(RestTest.class).error("failed", new IllegalStateException("inner"));
    } finally {
      ThreadContext.remove(Logger.MDC_SCRIPT_ID_KEY);
    }
    List<Map<String, Object>> logs = (List<Map<String, Object>>) get("/" + id + "/logs");
    Map<String, Object> last = logs.get(logs.size() - 1);
    // An event logged outside a script run carries no username.
    assertEquals("failed null", last.get("message") + " " + last.get("username"));
    assertTrue(((List<String>) last.get("stacktrace")).get(0).contains("RestTest.logRules"));
    // Entries logged without an exception have an empty stacktrace list.
    assertTrue(((List<?>) logs.get(0).get("stacktrace")).isEmpty());
  }
}
