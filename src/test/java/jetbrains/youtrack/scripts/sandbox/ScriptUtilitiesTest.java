/*
 * Exercises the script host's utility helpers through the booted test server: date parsing and
 * formatting, HTTP client creation with its timeouts and key storage entries, per-run scripting
 * context services, and host environment functions. Store access goes through StartTest.read, and
 * scripts run through StartTest.run, either directly or via runAsUser, which makes the class-wide
 * user current for a single run. Tests that change shared state (application defaults, system
 * properties, a key storage entry, the environment function names) put it back in finally blocks
 * so that later tests see the original values.
 */
package jetbrains.youtrack.scripts.sandbox;

import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;

import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.exodus.database.TransientEntityImpl;
import jetbrains.exodus.database.TransientEntityStore;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.youtrack.scripts.start.StartTest;

import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.Configurable;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class ScriptUtilitiesTest {
  /**
   * Created once in boot with login utils, format dd.MM.yyyy HH:mm and zone Asia/Tokyo, and
   * removed in removeUser.
   */
  static Entity user;

  @BeforeClass
  public static void boot() {
    // StartTest.boot only boots the context on its first call, so this class shares one running
    // server with the other test classes.
    StartTest.boot();
    user = StartTest.read(() -> {
      Entity u = TransientEntityStore.getInstance().session().create("User");
      PrimitiveAssociationSemantics.set(u, "login", "utils");
      PrimitiveAssociationSemantics.set(u, "dateFieldFormat", "dd.MM.yyyy HH:mm");
      PrimitiveAssociationSemantics.set(u, "timeZoneId", "Asia/Tokyo");
      return u;
    });
  }

  @AfterClass
  public static void removeUser() {
    remove(user);
  }

  static void remove(Entity e) {
    StartTest.read(() -> {
      // The cast is needed because the session's remove takes the store's own entity type.
      TransientEntityStore.getInstance().session().remove((TransientEntityImpl) e);
      return null;
    });
  }

  static String runAsUser(String line) {
    CurrentUserProvider current = (CurrentUserProvider) ServiceLocator.getBean("currentUser");
    // The current user is cleared in finally, so a failing run does not leave this user current
    // for later calls or tests.
    current.set(user);
    try {
      return StartTest.run(line);
    } finally {
      current.set(null);
    }
  }

  @Test
  public void scriptsParseAndFormatDatesWithTheUsersFormatAndZoneByDefault() {
    // Timestamp 0 shows as 09:00 because the user's zone, Asia/Tokyo, is nine hours ahead of UTC;
    // byProfile uses the user's own dd.MM.yyyy HH:mm format.
    assertEquals("parsed = 1577934240000\nformatted = 1970-01-01 09:00\nbyProfile = 01.01.1970 09:00\nparsedByProfile = 0\ndistance = 3\n", runAsUser("run utils/dates"));
    assertTrue(runAsUser("run utils/nomatch").startsWith("errorMessage = Timestamp soon matches neither of the formats provided (yyyy-MM-dd dd.MM.yyyy)\n"));
  }

  @Test
  public void formatsAreTriedInOrderAndWithoutProfileSettingsTheApplicationDefaultsApply() {
    String[] dayFirst = {"dd.MM.yyyy", "MM.dd.yyyy"};
    // Formats are tried in the given order: with dd.MM.yyyy first, 01.02.2020 in UTC is 1 February
    // 2020, 1580515200000 ms; with the order swapped it reads as 2 January, 1577923200000 ms,
    // which is 86400000 ms after 1 January.
    assertEquals(1580515200000L, StartTest.read(() -> Utils.toUnixTimestamp("01.02.2020", dayFirst, "UTC")).longValue());
    assertEquals(1577923200000L, StartTest.read(() -> Utils.toUnixTimestamp("01.02.2020", new String[]{dayFirst[1], dayFirst[0]}, "UTC")).longValue());
    // An empty format list gives the failure message with empty parentheses.
    assertEquals("Timestamp x matches neither of the formats provided ()", failure(() -> Utils.toUnixTimestamp("x", new String[0], "UTC")));
    Entity meta = StartTest.read(() -> QueryOperations.getFirst(QueryOperations.queryGetAll("ApplicationMetaData")));
    // The current defaults are saved so the finally block can restore them for the other tests.
    String[] saved = StartTest.read(() -> new String[]{(String) PrimitiveAssociationSemantics.get(meta, "defaultDateFieldFormat", null), (String) PrimitiveAssociationSemantics.get(meta, "defaultTimeZoneId", null)});
    StartTest.read(() -> {
      PrimitiveAssociationSemantics.set(meta, "defaultDateFieldFormat", "yyyy/MM/dd HH:mm");
      PrimitiveAssociationSemantics.set(meta, "defaultTimeZoneId", "America/New_York");
      return null;
    });
    try {
      // With null format and zone the application defaults apply: timestamp 0 in America/New_York,
      // five hours behind UTC, is 1969/12/31 19:00.
      assertEquals("1969/12/31 19:00", StartTest.read(() -> Utils.formatTimestamp(0, null, null)));
      assertEquals("Timestamp x does not match default date format (yyyy/MM/dd HH:mm)", failure(() -> Utils.toUnixTimestamp("x", null, null)));
    } finally {
      StartTest.read(() -> {
        PrimitiveAssociationSemantics.set(meta, "defaultDateFieldFormat", saved[0]);
        PrimitiveAssociationSemantics.set(meta, "defaultTimeZoneId", saved[1]);
        return null;
      });
    }
  }

  /**
   * Returns null when the call completes and the message of any RuntimeException it throws; errors
   * that are not RuntimeExceptions, such as assertion failures, still propagate.
   */
  static String failure(Runnable call) {
    try {
      StartTest.read(() -> {
        call.run();
        return null;
      });
      return null;
    } catch (RuntimeException e) {
      return e.getMessage();
    }
  }

  /**
   * MalformedURLException is checked, so it is wrapped to fit the Supplier that StartTest.read
   * takes.
   */
  static CloseableHttpClient client(String keyName, Integer timeout) {
    return StartTest.read(() -> {
      try {
        return ClientFactory.getHttpClient(keyName, timeout);
      } catch (MalformedURLException e) {
        throw new RuntimeException(e);
      }
    });
  }

  @Test
  public void anHttpClientTimesOutAgainstASlowLocalServer() throws Exception {
    // Port 0 lets the system pick a free port, which is read back through getAddress; a backlog of
    // 0 means the system default.
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.createContext("/", exchange -> {
      try {
        // The handler sleeps 500 ms and closes without a response, well past the client's 100 ms
        // timeout, so the request must end in SocketTimeoutException; reaching fail means it did
        // not.
        Thread.sleep(500);
      } catch (InterruptedException ignored) {
      }
      exchange.close();
    });
    server.start();
    try (CloseableHttpClient client = client("none", 100)) {
      client.execute(new HttpGet("http://127.0.0.1:" + server.getAddress().getPort() + "/"));
      fail();
    } catch (SocketTimeoutException expected) {
    } finally {
      // Stopped with no delay so the sleeping handler does not hold up the test.
      server.stop(0);
    }
  }

  /**
   * Sets or clears both timeout properties, builds a client with the caller's timeout and returns
   * its socket timeout after checking that the connect and connection request timeouts equal it;
   * the properties are cleared afterward either way.
   */
  static int timeout(String configured, String max, Integer callers) {
    setOrClear("jetbrains.youtrack.workflow.rest.timeout", configured);
    setOrClear("jetbrains.youtrack.workflow.rest.max_timeout", max);
    try {
      RequestConfig config = ((Configurable) client("none", callers)).getConfig();
      assertEquals(config.getSocketTimeout(), config.getConnectTimeout());
      assertEquals(config.getSocketTimeout(), config.getConnectionRequestTimeout());
      return config.getSocketTimeout();
    } finally {
      System.clearProperty("jetbrains.youtrack.workflow.rest.timeout");
      System.clearProperty("jetbrains.youtrack.workflow.rest.max_timeout");
    }
  }

  static void setOrClear(String name, String value) {
    if (value == null) System.clearProperty(name);
    else System.setProperty(name, value);
  }

  @Test
  public void theTimeoutIsConfiguredAndACallersTimeoutIsCappedByANonZeroMax() {
    // Worked cases: no settings, or an unparsable value, give 15000; a configured 2000 is used,
    // but an unparsable max with it gives 15000; a caller's 60000 is capped at a max of 30000; a
    // caller's 0 becomes the max 30000 when one is set and stays 0 when none is.
    assertEquals(15000, timeout(null, null, null));
    assertEquals(15000, timeout("soon", null, null));
    assertEquals(2000, timeout("2000", null, null));
    assertEquals(15000, timeout("2000", "soon", null));
    assertEquals(30000, timeout("2000", "30000", 60000));
    assertEquals(30000, timeout(null, "30000", 0));
    assertEquals(0, timeout("2000", null, 0));
  }

  @Test
  public void theClientUsesTheKeyStorageEntryOfThatName() {
    Entity storage = (Entity) ServiceLocator.getBean("keyStorage");
    Entity entry = StartTest.read(() -> {
      Entity e = TransientEntityStore.getInstance().session().create("StorageEntry");
      PrimitiveAssociationSemantics.set(e, "name", "broken");
      // The test expects client creation for the name broken to fail with this key store blob,
      // while a name with no entry, other, builds without error.
      PrimitiveAssociationSemantics.setBlobWithFixedNewlines(e, "keyStore", "AAAA");
      DirectedAssociationSemantics.createToMany(storage, "entries", e);
      return e;
    });
    try {
      assertNull(failure(() -> client("other", null)));
      assertNotNull(failure(() -> client("broken", null)));
    } finally {
      // The entry is removed in finally so the storage does not keep it for later tests.
      remove(entry);
    }
  }

  @Test
  public void scriptsUseTheirContextsServicesAndTheHostsHelpersTempFilesGoWithTheRun() {
    String out = runAsUser("run utils/ctx");
    // The id is read inside a transaction because entity access needs one.
    String id = StartTest.read(() -> user.toIdString());
    // 5242880 is 5 × 1024 × 1024 bytes, which the limit message prints as 5.0 MB.
    assertTrue(out, out.startsWith("object = null,2\nuser = " + id + "\nzone = Asia/Tokyo\nlimit = 5242880: Response size limit exceeded: 5.0 MB\nfile = "));
    // The path printed after "file = " is the temp file the run created; it must no longer exist
    // once the run has ended.
    assertFalse(new File(out.substring(out.indexOf("file = ") + 7).trim()).exists());
    assertTrue(runAsUser("run utils/ctx").startsWith("object = null,2\n"));
  }

  @Test
  public void environmentFunctionsAreReadOnlyAndAMissingMethodFailsTheRun() {
    assertEquals("twice = abab\n", StartTest.run("run utils/env"));
    // names is what getMethodsToPopulate returns, so swapping it changes which methods the next
    // run populates; absent has no method in TestEnvironmentFunctions, so the run's output must
    // name it.
    String[] names = TestEnvironmentFunctions.names;
    TestEnvironmentFunctions.names = new String[]{"twice", "absent"};
    try {
      assertTrue(StartTest.run("run utils/env").contains("absent"));
    } finally {
      // Restores the original list so later runs populate twice and tempFile again.
      TestEnvironmentFunctions.names = names;
    }
  }
}
