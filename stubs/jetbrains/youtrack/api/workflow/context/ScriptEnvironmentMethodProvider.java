// Stand-in for the host scripting API: names static methods per class to publish on the script environment.
package jetbrains.youtrack.api.workflow.context;

import java.util.Map;

public interface ScriptEnvironmentMethodProvider {
    Map<Class<?>, String[]> getMethodsToPopulate();
}
