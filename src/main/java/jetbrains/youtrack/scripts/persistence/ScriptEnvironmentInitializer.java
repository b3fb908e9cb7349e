/*
 * Adds Java-backed functions to a script's environment object. Each provider maps classes to
 * method names, and every listed name is installed on the environment as a read-only function
 * property backed by that class. AbstractScriptRunner calls init after its own initEnvironment
 * hook, so these functions are added after the subclass's.
 */
package jetbrains.youtrack.scripts.persistence;

import java.util.List;
import java.util.Map;

import jetbrains.mps.internal.collections.runtime.IMapping;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.youtrack.api.workflow.context.ScriptEnvironmentMethodProvider;

import org.mozilla.javascript.ScriptableObject;

public class ScriptEnvironmentInitializer {
  private List<ScriptEnvironmentMethodProvider> providers;

  public ScriptEnvironmentInitializer() {
  }

  public void setProviders(List<ScriptEnvironmentMethodProvider> providers) {
    this.providers = providers;
  }

  public void init(final ScriptableObject environment) {
    // setProviders must have been called before init; providers are visited in list order.
    ListSequence.fromList(providers).visitAll(new IVisitor<ScriptEnvironmentMethodProvider>() {
      public void visit(ScriptEnvironmentMethodProvider it) {
        Map<Class<?>, String[]> methods = it.getMethodsToPopulate();
        MapSequence.fromMap(methods).visitAll(new IVisitor<IMapping<Class<?>, String[]>>() {
          public void visit(IMapping<Class<?>, String[]> it) {
            // Rhino finds each named method on the class by reflection and defines it as a
            // READONLY property, so scripts cannot reassign it.
            environment.defineFunctionProperties(it.value(), (Class<?>) it.key(), ScriptableObject.READONLY);
          }
        });
      }
    });

  }
}
