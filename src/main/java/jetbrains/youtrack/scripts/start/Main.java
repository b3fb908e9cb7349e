package jetbrains.youtrack.scripts.start;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import jetbrains.charisma.main.Host;
import jetbrains.charisma.main.HostBeans;
import jetbrains.exodus.database.TransientEntityStore;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.youtrack.api.application.ApplicationState;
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
  private static final String USAGE = "usage: run <package>/<script> [name=value ...]";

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
   * loads the script packages. The options are --name=value words.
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
      Host.applyRefactorings(context);
      return null;
    });
    Host.changeState(context, ApplicationState.REFACTORINGS_FINISHED);
    return context;
  }

  /**
   * run &lt;package&gt;/&lt;script&gt; [name=value ...]: runs the stored script as a main module with those parameters
   * and prints its exports, or its error.
   */
  public static void execute(GenericXmlApplicationContext context, String line, PrintStream out) {
    String[] words = line.split("\\s+");
    if (words.length < 2 || !"run".equals(words[0])) {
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
    ScriptRunner runner = (ScriptRunner) context.getBean("workflowScriptRunner");
    try {
      TransientEntityStore.getInstance().transactional(false, null, false, session -> {
        Entity script = ScriptImpl.find(new ScriptFullName(words[1]));
        if (script == null) {
          throw new IllegalArgumentException("Script " + words[1] + " not found");
        }
        runner.run(script, new SimpleEvalParams(params), status);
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
