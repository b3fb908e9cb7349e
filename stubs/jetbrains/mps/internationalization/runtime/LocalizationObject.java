// Stand-in for the host server's i18n runtime: a message key with its parameters, localized on demand.
package jetbrains.mps.internationalization.runtime;

import jetbrains.springframework.configuration.runtime.ServiceLocator;

public class LocalizationObject {
    private final String key;
    private final Object[] params;

    public LocalizationObject(String key, Object... params) {
        this.key = key;
        this.params = params;
    }

    public String getLocalizedMessage() {
        return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg(key, params);
    }
}
