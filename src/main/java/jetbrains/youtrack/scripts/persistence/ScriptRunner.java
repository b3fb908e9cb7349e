/*
 * Contract for running a stored script entity with evaluation parameters and reporting into an
 * EvaluationStatus, plus the logger, context factory and access control domain it uses.
 */
package jetbrains.youtrack.scripts.persistence;

import jetbrains.charisma.customfields.accessControl.AccessControlDomain;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.youtrack.scripts.sandbox.AbstractEvaluationParameters;

import org.apache.commons.logging.Log;
import org.mozilla.javascript.ContextFactory;

public interface ScriptRunner {
  void run(final Entity script, final AbstractEvaluationParameters parameters, final EvaluationStatus status);

  Log getLogger();

  ContextFactory getContextFactory();

  AccessControlDomain getAccessControlDomain();
}
