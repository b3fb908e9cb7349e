package jetbrains.youtrack.scripts.sandbox;

import java.io.IOException;
import java.util.Collections;
import java.util.Map;

import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.youtrack.api.workflow.context.ScriptEnvironmentMethodProvider;
import jetbrains.youtrack.scripts.model.ScriptingContextHolder;

import org.springframework.stereotype.Component;

/**
 * Environment functions a host hands in, for the tests: the module's component scan finds this bean on the test
 * class path. tempFile is a host-style Java helper that takes its file from the run's scripting context.
 */
@Component
public class TestEnvironmentFunctions implements ScriptEnvironmentMethodProvider {
  static String[] names = {"twice", "tempFile"};

  public Map<Class<?>, String[]> getMethodsToPopulate() {
    return Collections.<Class<?>, String[]>singletonMap(TestEnvironmentFunctions.class, names);
  }

  public static String twice(String text) {
    return text + text;
  }

  public static String tempFile() throws IOException {
    return ((ScriptingContextHolder) ServiceLocator.getBean("scriptingContextHolder")).get().createTempFile("env", ".tmp").getPath();
  }
}
