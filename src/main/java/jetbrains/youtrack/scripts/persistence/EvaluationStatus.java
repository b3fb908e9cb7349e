/*
 * Receives the outcome of an evaluation: failed and finished signals, plus named outputs such as
 * errorMessage and the exported properties.
 */
package jetbrains.youtrack.scripts.persistence;

public interface EvaluationStatus {
  void failed();

  void finished();

  Object getOutput(String key);

  void setOutput(String key, Object value);
}
