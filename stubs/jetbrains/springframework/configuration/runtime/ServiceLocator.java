// Stand-in for the host server's service locator: answers beans from the Spring context the start sets.
package jetbrains.springframework.configuration.runtime;

import org.springframework.context.ApplicationContext;

public class ServiceLocator {
    private static ApplicationContext context;

    public static void setApplicationContext(ApplicationContext applicationContext) {
        context = applicationContext;
        for (ServiceLocatorAdapter listener : applicationContext.getBeansOfType(ServiceLocatorAdapter.class).values()) {
            listener.onAfterInit();
        }
    }

    public static Object getBean(String name) {
        return context.getBean(name);
    }
}
