/*
 * Holds the result of one script evaluation: a concurrent map of named outputs and two volatile
 * flags, so one thread can set them while another reads. Nothing resets the flags, so once set
 * they stay true.
 */
package jetbrains.youtrack.scripts.persistence;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SimpleEvalStatus implements EvaluationStatus {
  private Map<String, Object> output = new ConcurrentHashMap<String, Object>();
  private volatile boolean failed;
  private volatile boolean finished;

  public SimpleEvalStatus() {
  }

  public void failed() {
    failed = true;
  }

  public void finished() {
    finished = true;
  }

  public Object getOutput(final String key) {
    return output.get(key);
  }

  public void setOutput(final String key, final Object value) {
    // ConcurrentHashMap rejects null values, so a null removes the key and getOutput then returns
    // null, as for a key never set.
    if (value == null) {
      output.remove(key);
    } else {
      output.put(key, value);
    }
  }

  public boolean isFailed() {
    return failed;
  }

  public boolean isFinished() {
    return finished;
  }
}
