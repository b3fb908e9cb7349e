package jetbrains.youtrack.scripts.sandbox;

import jetbrains.youtrack.scripts.persistence.EvaluationStatus;

/**
 * The run's status as scripts see it through $$environment.status.
 */
public class Status {
  private EvaluationStatus status;

  public Status(EvaluationStatus status) {
    this.status = status;
  }

  public Object getOutput(String key) {
    return status.getOutput(key);
  }

  public void setOutput(String key, Object value) {
    status.setOutput(key, value);
  }
}
