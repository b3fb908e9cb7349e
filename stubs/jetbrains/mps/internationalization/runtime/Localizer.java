// Stand-in for the host server's i18n runtime: formats messages from a ResourceBundle, falling back to the key.
package jetbrains.mps.internationalization.runtime;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Localizer {
    private final String bundleName;

    public Localizer(String bundleName) {
        this.bundleName = bundleName;
    }

    public String localizedMsg(String key, Object... params) {
        String pattern = key;
        try {
            pattern = ResourceBundle.getBundle(bundleName).getString(key);
        } catch (MissingResourceException e) {
            // no bundle or no entry: the key itself is the pattern
        }
        return MessageFormat.format(pattern, params);
    }
}
