/*
 * Answers whether a script entity is predefined by building the script's full name and passing it
 * to the PredefinedScriptsAware injected through setData.
 */
package jetbrains.youtrack.scripts.model;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.scripts.persistence.ScriptImpl;

public class PredefinedScriptNamesHolder {
  private PredefinedScriptsAware myData;

  public PredefinedScriptNamesHolder() {
  }

  public boolean isPredefinedScriptName(Entity script) {
    // setData must have been called first; the full name comes from the persistent Script class,
    // not from the entity itself.
    return getData().isPredefinedScriptName(((ScriptImpl) DnqUtils.getPersistentClassInstance(script, "Script")).getFullName(script).toString());
  }

  public PredefinedScriptsAware getData() {
    return myData;
  }

  public void setData(PredefinedScriptsAware value) {
    myData = value;
  }
}
