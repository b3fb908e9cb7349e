package jetbrains.youtrack.scripts.persistence;

import jetbrains.charisma.customfields.accessControl.AccessControlDomain;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.youtrack.scripts.model.OperationMode;
import jetbrains.youtrack.scripts.model.ScriptingContext;
import jetbrains.youtrack.scripts.model.ScriptingContextHolder;
import jetbrains.youtrack.scripts.sandbox.AbstractEvaluationParameters;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.TopLevel;

/**
 * Runs scripts in one access control domain, each run in a scripting context of its own.
 */
public class WorkflowScriptRunner extends AbstractScriptRunner {
  protected static Log log = LogFactory.getLog(WorkflowScriptRunner.class);
  private ContextFactory contextFactory;
  private AccessControlDomain accessControlDomain = AccessControlDomain.WORKFLOW;

  public WorkflowScriptRunner() {
  }

  public Log getLogger() {
    return log;
  }

  public ContextFactory getContextFactory() {
    return contextFactory;
  }

  public void setContextFactory(ContextFactory contextFactory) {
    this.contextFactory = contextFactory;
  }

  public AccessControlDomain getAccessControlDomain() {
    return accessControlDomain;
  }

  public void setAccessControlDomain(AccessControlDomain accessControlDomain) {
    this.accessControlDomain = accessControlDomain;
  }

  @Override
  protected void afterContextEnter(Entity script, Context ctx) {
    ((ScriptingContextHolder) ServiceLocator.getBean("scriptingContextHolder")).set(new ScriptingContext());
    ((OperationMode) ServiceLocator.getBean("operationMode")).setCurrentControlDomain(accessControlDomain);
  }

  @Override
  protected void beforeContextExit(Entity script, Context ctx) {
    ((OperationMode) ServiceLocator.getBean("operationMode")).removeCurrentControlDomain();
    ((ScriptingContextHolder) ServiceLocator.getBean("scriptingContextHolder")).remove();
  }

  /**
   * Rhino's module scopes look the generator function constructor up by the name GeneratorFunction in the parent
   * scope, and define it there when it is missing, which fails once the runner has sealed that scope. So it is
   * defined before the sealing.
   */
  @Override
  protected void initParentScope(ScriptableObject parentScope, AbstractEvaluationParameters params, EvaluationStatus status) {
    super.initParentScope(parentScope, params, status);
    new TopLevel().cacheBuiltins(parentScope, false);
    parentScope.put("GeneratorFunction", parentScope, parentScope.get("__GeneratorFunction", parentScope));
  }

  /**
   * After a successful run the edits of the collections the script changed are written.
   */
  @Override
  protected void transform(Entity script, Scriptable s, EvaluationStatus status) {
    super.transform(script, s, status);
    ((ScriptingContextHolder) ServiceLocator.getBean("scriptingContextHolder")).get().applyIterableChanges();
  }
}
