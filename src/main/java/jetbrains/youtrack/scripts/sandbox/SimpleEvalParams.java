/*
 * Map-backed parameter set: get, contains and getMap all read the single map given at
 * construction.
 */
package jetbrains.youtrack.scripts.sandbox;

import java.util.HashMap;
import java.util.Map;

import jetbrains.mps.internal.collections.runtime.MapSequence;

public class SimpleEvalParams extends AbstractEvaluationParameters {
  private Map<String, String> myParams;

  public SimpleEvalParams() {
    this(MapSequence.fromMap(new HashMap<String, String>()));
  }
  /**
   * A null map fails at once. A non-null map is stored as given, not copied, so later edits by the
   * caller show through get and getMap.
   */
  public SimpleEvalParams(Map<String, String> params) {
    if (params == null) {
      throw new NullPointerException();
    }

    setParams(params);
  }
  public String get(String key) {
    return MapSequence.fromMap(getParams()).get(key);
  }
  public boolean contains(String key) {
    return MapSequence.fromMap(getParams()).containsKey(key);
  }
  public Map<String, String> getMap() {
    return getParams();
  }
  public Map<String, String> getParams() {
    return myParams;
  }
  private void setParams(Map<String, String> value) {
    myParams = value;
  }
}
