// Stand-in for the host SSL service (bean "sslContextFactory"): an entry's PKCS#12 key store (base64 in its "keyStore" blob, "password" property) gives the client keys; no entry or no key store gives the JVM default context.
package jetbrains.youtrack.core.ssl;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Base64;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import jetbrains.exodus.entitystore.Entity;

public class SSLContextFactory {
    public SSLContext createContext(Entity storageEntry) {
        try {
            String keyStore = storageEntry == null ? null : storageEntry.getBlobString("keyStore");
            if (keyStore == null) return SSLContext.getDefault();
            char[] password = PrimitiveAssociationSemantics.get(storageEntry, "password", String.class, "").toCharArray();
            KeyStore keys = KeyStore.getInstance("PKCS12");
            keys.load(new ByteArrayInputStream(Base64.getDecoder().decode(keyStore)), password);
            KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            managers.init(keys, password);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(managers.getKeyManagers(), null, null);
            return context;
        } catch (GeneralSecurityException | IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
