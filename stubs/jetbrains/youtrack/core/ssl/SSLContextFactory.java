// Stand-in for the host SSL service (bean "sslContextFactory"): entries hold no key material here, so it gives the JVM default context.
package jetbrains.youtrack.core.ssl;

import java.security.NoSuchAlgorithmException;
import javax.net.ssl.SSLContext;
import jetbrains.exodus.entitystore.Entity;

public class SSLContextFactory {
    public SSLContext createContext(Entity storageEntry) {
        try {
            return SSLContext.getDefault();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
