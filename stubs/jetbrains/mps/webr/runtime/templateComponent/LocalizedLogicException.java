// Stand-in for the host server's web runtime: a LogicException whose message is localized.
package jetbrains.mps.webr.runtime.templateComponent;

import jetbrains.mps.internationalization.runtime.LocalizationObject;

public class LocalizedLogicException extends LogicException {
    public LocalizedLogicException(LocalizationObject message) {
        super(message.getLocalizedMessage());
    }
}
