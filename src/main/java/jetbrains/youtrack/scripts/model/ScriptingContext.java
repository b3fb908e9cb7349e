package jetbrains.youtrack.scripts.model;

/**
 * The scripting context of one run; the runner pushes it before the run and pops it after.
 */
public class ScriptingContext extends AbstractScriptingContext {
  public ScriptingContext() {
  }
}
