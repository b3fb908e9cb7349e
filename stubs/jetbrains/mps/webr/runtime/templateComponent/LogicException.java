// Stand-in for the host server's web runtime: a business-rule violation reported to the user.
package jetbrains.mps.webr.runtime.templateComponent;

public class LogicException extends RuntimeException {
    public LogicException(String message) {
        super(message);
    }
}
