package jetbrains.youtrack.scripts.start;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import jetbrains.charisma.main.Host;
import jetbrains.charisma.main.HostBeans;
import jetbrains.charisma.main.HostData;
import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.scheduling.LocalCronScheduler;
import jetbrains.exodus.database.TransientEntityStore;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.youtrack.api.application.ApplicationState;
import jetbrains.youtrack.gaprest.RestServer;
import jetbrains.youtrack.scripts.persistence.EvaluationStatus;
import jetbrains.youtrack.scripts.persistence.ScriptFullName;
import jetbrains.youtrack.scripts.persistence.ScriptImpl;
import jetbrains.youtrack.scripts.persistence.ScriptRunner;
import jetbrains.youtrack.scripts.persistence.WorkflowImpl;
import jetbrains.youtrack.scripts.persistent.XdScript;
import jetbrains.youtrack.scripts.persistent.XdScriptPackage;
import jetbrains.youtrack.scripts.sandbox.SimpleEvalParams;

import kotlinx.dnq.XdModel;

import org.mozilla.javascript.ScriptRuntime;
import org.springframework.context.support.GenericXmlApplicationContext;

/**
 * Starts the module on the host stand-in, then runs the commands typed on standard input, one a line.
 */
public class Main {
  private static final String USAGE = "usage: run[:import][@<login>] <package>/<script> [name=value ...]";

  public static void main(String[] args) throws IOException {
    GenericXmlApplicationContext context = boot(args);
    BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
    for (String line = in.readLine(); line != null; line = in.readLine()) {
      if (!line.trim().isEmpty()) {
        execute(context, line.trim(), System.out);
      }
    }
    context.close();
  }

  /**
   * Creates the module's context on the host's, registers the entity types, applies the refactorings once and
   * loads the script packages, then starts the host's scheduled jobs. The options are --name=value words; --data=FILE loads the host's data from that file; --port=N serves REST on localhost:N until the context closes.
   */
  public static GenericXmlApplicationContext boot(String... args) {
    Map<String, String> options = new LinkedHashMap<String, String>();
    for (String arg : args) {
      int eq = arg.indexOf('=');
      options.put(eq < 0 ? arg : arg.substring(0, eq), eq < 0 ? "" : arg.substring(eq + 1));
    }
    Host.registerModel();
    new ScriptImpl().run();
    new WorkflowImpl().run();
    XdModel.INSTANCE.register(XdScriptPackage.Companion, XdScript.Companion);
    XdModel.INSTANCE.registerSubtype("WorkflowRule", "Script");
    GenericXmlApplicationContext context = new GenericXmlApplicationContext();
    context.load("classpath:jetbrains/youtrack/scripts/scripts-context.xml");
    context.registerBean(HostBeans.class);
    context.refresh();
    ServiceLocator.setApplicationContext(context);
    TransientEntityStore.getInstance().transactional(false, null, false, session -> {
      Host.createRoot();
      if (options.containsKey("--data")) {
        HostData.load(new File(options.get("--data")));
      }
      Host.applyRefactorings(context);
      return null;
    });
    Host.changeState(context, ApplicationState.REFACTORINGS_FINISHED);
    LocalCronScheduler.start(context);
    if (options.containsKey("--port")) {
      RestServer.start(context, Integer.parseInt(options.get("--port")));
    }
    return context;
  }

  /**
   * run[:import][@&lt;login&gt;] &lt;package&gt;/&lt;script&gt; [name=value ...]: runs the stored script as a main module with those
   * parameters, as the user of that login or else the current user, and prints its exports, or its error.
   */
  public static void execute(GenericXmlApplicationContext context, String line, PrintStream out) {
    String[] words = line.split("\\s+");
    // run:import runs the script as import scripts run, in the IMPORT domain
    boolean imports = words[0].startsWith("run:import");
    String command = imports ? "run" + words[0].substring("run:import".length()) : words[0];
    String login = command.startsWith("run@") ? command.substring("run@".length()) : null;
    if (words.length < 2 || login == null && !"run".equals(command)) {
      out.println(USAGE);
      return;
    }
    Map<String, String> params = new LinkedHashMap<String, String>();
    for (int i = 2; i < words.length; i++) {
      int eq = words[i].indexOf('=');
      params.put(eq < 0 ? words[i] : words[i].substring(0, eq), eq < 0 ? "" : words[i].substring(eq + 1));
    }
    final Map<String, Object> outputs = new LinkedHashMap<String, Object>();
    EvaluationStatus status = new EvaluationStatus() {
      public void failed() {
      }

      public void finished() {
      }

      public Object getOutput(String key) {
        return outputs.get(key);
      }

      public void setOutput(String key, Object value) {
        outputs.put(key, value);
      }
    };
    ScriptRunner runner = (ScriptRunner) context.getBean(imports ? "importScriptRunner" : "workflowScriptRunner");
    try {
      TransientEntityStore.getInstance().transactional(false, null, false, session -> {
        ScriptFullName fullName = new ScriptFullName(words[1]);
        // the stored package of that name, whatever its version: loose scripts are stored at 1.0.0
        XdScriptPackage pkg = XdScriptPackage.Companion.find(fullName.getPkg());
        fullName.setVersion(pkg == null ? 0 : pkg.getVersion());
        Entity script = ScriptImpl.find(fullName);
        if (script == null) {
          throw new IllegalArgumentException("Script " + words[1] + " not found");
        }
        // the run's user is set for the run, so that the log events of the script name it
        CurrentUserProvider users = (CurrentUserProvider) context.getBean("currentUser");
        Entity user = login == null ? users.get() : UserImpl.findUser(login);
        if (user == null) {
          throw new IllegalArgumentException("User " + login + " not found");
        }
        users.set(user);
        try {
          runner.run(script, new SimpleEvalParams(params), status);
        } finally {
          users.set(null);
        }
        return null;
      });
      for (Map.Entry<String, Object> output : outputs.entrySet()) {
        out.println(output.getKey() + " = " + (output.getValue() instanceof Number ? ScriptRuntime.toString(output.getValue()) : output.getValue()));
      }
    } catch (RuntimeException e) {
      if (outputs.containsKey("errorMessage")) {
        out.println("errorMessage = " + outputs.get("errorMessage"));
      }
      out.println(e.getMessage());
    }
  }
}
