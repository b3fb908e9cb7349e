/*
 * Builds Rhino contexts that limit how long a script may run and what Java it may reach.
 * makeContext creates a TimedContext, which records its start time when constructed, installs the
 * class shutter and wrap factory held by this factory, and asks Rhino to call
 * observeInstructionCount after about every 10000 instructions. That callback throws a localized
 * runtime error if the context was stopped or if more than the timeout has passed since its start.
 * The timeout is read from a configuration parameter at construction and again on setTimeout.
 * setClassShutter and setWrapFactory must be called before contexts are made, because makeContext
 * reads the fields at that moment.
 */
package jetbrains.youtrack.scripts.persistence;

import jetbrains.charisma.main.ConfigurationParameter;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.joda.time.DateTimeUtils;
import org.mozilla.javascript.ClassShutter;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;

/**
 * Context factory which builds :
 * <p/>
 * 1. Timed context, which calls observeInstructionCount(..) each 10000 instructions.
 * 2. Sets class shutter and wrap factories.
 */
public class ScriptingContextFactory extends ContextFactory {

  private static final String WORKFLOW_TIMEOUT_PROPERTY_NAME = "youtrack.workflow.timeout";
  private static final long TIMEOUT_DEFAULT_VALUE = 180000L; //3:00 min
  protected static Log log = LogFactory.getLog(ScriptingContextFactory.class);
  /**
   * Timeout in milliseconds; the constructor always overwrites this initial value with the
   * configured or default one.
   */
  private long timeout = TIMEOUT_DEFAULT_VALUE;
  private String timeoutPropertyName;
  private ClassShutter classShutter;
  private ScriptingWrapFactory wrapFactory;

  public ScriptingContextFactory() {
    this(WORKFLOW_TIMEOUT_PROPERTY_NAME);
  }

  public ScriptingContextFactory(final String timeoutPropertyName) {
    this.timeoutPropertyName = timeoutPropertyName;
    // Runs after timeoutPropertyName is assigned, because the lookup uses that name as its
    // configuration key.
    retrieveTimeoutParam(TIMEOUT_DEFAULT_VALUE);
  }

  @Override
  protected Context makeContext() {
    final Context res = new TimedContext();
    res.setClassShutter(classShutter);
    res.setWrapFactory(wrapFactory);
    // Makes Rhino call observeInstructionCount during execution, so the timeout is only checked
    // between these batches of instructions, not at an exact moment.
    res.setInstructionObserverThreshold(10000);
    return res;
  }

  @Override
  protected boolean hasFeature(final Context cx, final int featureIndex) {
    switch (featureIndex) {
      // Forces source location information into script error messages whatever the base factory
      // would decide.
      case Context.FEATURE_LOCATION_INFORMATION_IN_ERROR:
        return true;
    }
    return super.hasFeature(cx, featureIndex);
  }

  protected void observeInstructionCount(final Context cx, final int instructionCount) {
    if (cx instanceof TimedContext) {
      final TimedContext tctx = (TimedContext) cx;
      // The stop check comes first; both report methods throw, so a stopped context never reaches
      // the timeout check.
      if (tctx.stopped) {
        reportScriptWasForciblyStopped();
      }
      // Strictly greater than: with a start of 1000 and the default timeout of 180000, a time of
      // 181000 passes and 181001 throws.
      if (DateTimeUtils.currentTimeMillis() - tctx.getStart() > getTimeout()) {
        reportScriptTimedOut();
      }
    }
  }

  protected void reportScriptWasForciblyStopped() {
    throw Context.reportRuntimeError(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("ScriptingContextFactory.Execution_of_the_script_was_forcebly_stopped"));
  }

  protected void reportScriptTimedOut() {
    throw Context.reportRuntimeError(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("WorkflowContextFactory.Execution_of_a_rule_took_more_then_{0}_milliseconds", getTimeout()));
  }

  public ClassShutter getClassShutter() {
    return classShutter;
  }

  public void setClassShutter(final ClassShutter classShutter) {
    this.classShutter = classShutter;
  }

  public ScriptingWrapFactory getWrapFactory() {
    return wrapFactory;
  }

  public void setWrapFactory(final ScriptingWrapFactory wrapFactory) {
    this.wrapFactory = wrapFactory;
  }

  public long getTimeout() {
    return timeout;
  }

  // the given value is only a fallback; the configured parameter takes precedence
  public void setTimeout(long defaultValue) {

    // The timeout is re-read from configuration under the same property name, so this value only
    // applies when the parameter is absent or not a number.
    retrieveTimeoutParam(defaultValue);
  }

  /**
   * An inner class, so each instance is bound to the factory that created it and passes that
   * factory to Rhino's Context.
   */
  public class TimedContext extends Context {
    private long start;
    /**
     * Volatile so that a stop() call from another thread is seen by the thread running the script
     * at its next instruction check.
     */
    volatile boolean stopped;

    {
      start = DateTimeUtils.currentTimeMillis();
    }

    public TimedContext() {
      super(ScriptingContextFactory.this);
    }

    public long getStart() {
      return start;
    }

    public void stop() {
      stopped = true;
    }

    public void imAlive() {
      // Moves the start time to now, which gives the running script a full new timeout window.
      start = DateTimeUtils.currentTimeMillis();
    }
  }

  public static class ScriptTimeOutException extends EvaluationException {
    public ScriptTimeOutException(final String message) {
      super(message);
    }

    /**
     * Keeps only the cause's message; the cause itself is not attached to this exception.
     */
    public ScriptTimeOutException(final Throwable cause) {
      super(cause.getMessage());
    }
  }

  private void retrieveTimeoutParam(long defaultValue) {


    // The default is passed as its decimal string, for example 180000 becomes "180000", so a
    // missing parameter parses back to the same number.
    final String timeoutValue = ConfigurationParameter.getParameter(timeoutPropertyName, "" + defaultValue);

    try {
      timeout = Long.parseLong(timeoutValue);
    } catch (NumberFormatException e) {
      if (log.isWarnEnabled()) {
        log.warn("Failed to parse " + timeoutPropertyName + " parameter, using default", e);
      }
      timeout = defaultValue;
    }
  }
}
