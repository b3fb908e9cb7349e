// Stand-in for the host server's REST runtime: access denied (HTTP 403).
package jetbrains.mps.webr.rpc.rest.provider.exception;

public class ForbiddenException extends RuntimeException {
    public ForbiddenException(String message) {
        super(message);
    }
}
