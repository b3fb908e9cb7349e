/*
 * Read-only string parameter set: subclasses supply get, contains and the backing map, and
 * getPairs turns that map into a list of key/value objects, so every subclass gets it without
 * extra code.
 */
package jetbrains.youtrack.scripts.sandbox;

import java.util.List;
import java.util.Map;

import jetbrains.mps.internal.collections.runtime.IMapping;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.MapSequence;

public abstract class AbstractEvaluationParameters {
  public AbstractEvaluationParameters() {
  }
  public abstract String get(String key);
  public abstract boolean contains(String key);
  public abstract Map<String, String> getMap();
  /**
   * Builds one pair per map entry, in the map's iteration order.
   */
  public List<AbstractEvaluationParameters.KeyValuePair> getPairs() {
    return MapSequence.fromMap(this.getMap()).<AbstractEvaluationParameters.KeyValuePair>select(new ISelector<IMapping<String, String>, AbstractEvaluationParameters.KeyValuePair>() {
      public AbstractEvaluationParameters.KeyValuePair select(IMapping<String, String> it) {
        return new AbstractEvaluationParameters.KeyValuePair(it.key(), it.value());
      }
    }).toListSequence();
  }
  /**
   * Plain holder with public mutable fields; assigning them does not change the map the pair was
   * read from.
   */
  public static class KeyValuePair {
    public String key;
    public String value;
    public KeyValuePair(String key, String value) {
      this.key = key;
      this.value = value;
    }
  }
}
