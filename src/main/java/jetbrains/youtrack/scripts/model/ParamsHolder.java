/*
 * Keeps one set of evaluation parameters per thread; AbstractScriptRunner.run sets it before a
 * script runs and removes it in its finally block.
 */
package jetbrains.youtrack.scripts.model;

import jetbrains.youtrack.scripts.sandbox.AbstractEvaluationParameters;

public class ParamsHolder {
  private ThreadLocal<AbstractEvaluationParameters> params = new ThreadLocal<AbstractEvaluationParameters>();

  public ParamsHolder() {
  }

  public AbstractEvaluationParameters get() {
    return params.get();
  }

  public void set(AbstractEvaluationParameters params) {
    this.params.set(params);
  }

  public void remove() {
    this.params.remove();
  }
}
