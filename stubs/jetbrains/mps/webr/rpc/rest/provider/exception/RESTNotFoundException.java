// Stand-in for the host server's REST runtime: resource not found (HTTP 404).
package jetbrains.mps.webr.rpc.rest.provider.exception;

public class RESTNotFoundException extends RuntimeException {
    public RESTNotFoundException(String message) {
        super(message);
    }
}
