// Stand-in for the host server's service locator: a bean hook run once the locator has its context.
package jetbrains.springframework.configuration.runtime;

public class ServiceLocatorAdapter {
    public void onAfterInit() {
    }
}
