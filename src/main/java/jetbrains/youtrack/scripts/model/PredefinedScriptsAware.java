/*
 * Decides whether a full script name belongs to the predefined set.
 */
package jetbrains.youtrack.scripts.model;

public interface PredefinedScriptsAware {
  boolean isPredefinedScriptName(String s);
}
