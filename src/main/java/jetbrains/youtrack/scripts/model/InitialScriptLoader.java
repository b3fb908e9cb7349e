/*
 * Evaluates the bundled resource "initialscript.js", resolved relative to this class's package,
 * into a given Rhino scope so later code in that scope sees what it defines.
 */
package jetbrains.youtrack.scripts.model;

import java.io.IOException;
import java.io.InputStreamReader;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;

public class InitialScriptLoader {
  public static String INITIAL_SCRIPT = "initialscript.js";

  public InitialScriptLoader() {
  }

  public static Context loadInitialScript(Context ctx, Scriptable scope) {
    // An IOException, including one raised while closing the reader, is rethrown unchecked.
    try (InputStreamReader reader = new InputStreamReader(InitialScriptLoader.class.getResourceAsStream(INITIAL_SCRIPT))) {
      ctx.evaluateReader(scope, reader, INITIAL_SCRIPT, 1, null);
      return ctx;
    } catch (IOException e) {
      throw new RuntimeException("Exception when loading initial script ", e);
    }
  }
}
