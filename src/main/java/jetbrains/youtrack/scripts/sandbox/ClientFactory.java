/*
 * Builds an Apache HttpClient for workflow REST calls, with an SSL context made from a named key
 * storage entry and one timeout applied to connecting, socket reads and waits for a pooled
 * connection. The timeout is read from configuration parameters and can be overridden by the
 * caller's value, which is capped by the configured maximum when one is set.
 */
package jetbrains.youtrack.scripts.sandbox;

import java.net.MalformedURLException;

import javax.net.ssl.SSLContext;

import jetbrains.charisma.main.ConfigurationParameter;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.core.ssl.SSLContextFactory;
import jetbrains.youtrack.core.ssl.StorageImpl;

import org.apache.http.client.config.RequestConfig;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;

public class ClientFactory {
  private static final String TIMEOUT_PARAMETER = "jetbrains.youtrack.workflow.rest.timeout";
  private static final String MAX_TIMEOUT_PARAMETER = "jetbrains.youtrack.workflow.rest.max_timeout";
  public ClientFactory() {
  }
  static {
    SSLConnectionSocketFactory.class.getName();
  }
  public static CloseableHttpClient getHttpClient(String keyName, Integer timeout) throws MalformedURLException {
    HttpClientBuilder builder = HttpClientBuilder.create();
    // SSL context built from the key storage entry with the given name
    SSLContext context = ((SSLContextFactory) ServiceLocator.getBean("sslContextFactory")).createContext(QueryOperations.getFirst(QueryOperations.query(DnqUtils.<StorageImpl>getPersistentClassInstance(((Entity) ServiceLocator.getBean("keyStorage")), "Storage").getEntries(((Entity) ServiceLocator.getBean("keyStorage"))), "StorageEntry", new PropertyEqual("name", keyName))));
    int connectionTimeOut;
    int maxConnectionTimeOut = 0;
    // If either parse fails, the timeout falls back to 15000 ms and the maximum stays 0, which
    // means no cap, because the maximum is assigned only after both parses succeed.
    try {
      connectionTimeOut = Integer.parseInt(ConfigurationParameter.getParameter(TIMEOUT_PARAMETER, "15000"));
      maxConnectionTimeOut = Integer.parseInt(ConfigurationParameter.getParameter(MAX_TIMEOUT_PARAMETER, "0"));
    } catch (Throwable e) {
      connectionTimeOut = 15000;
    }
    // Example with a maximum of 20000: a timeout of 30000 gives 20000, 5000 gives 5000, and 0
    // gives 20000. With no maximum the caller's value is used as is, so 0 means no timeout in
    // HttpClient; a null timeout keeps the configured value.
    if (timeout != null) {
      if (maxConnectionTimeOut != 0) {
        if (timeout != 0) {
          connectionTimeOut = Math.min((int) timeout, maxConnectionTimeOut);
        } else {
          connectionTimeOut = maxConnectionTimeOut;
        }
      } else {
        connectionTimeOut = timeout;
      }
    }
    RequestConfig requestConfig = RequestConfig.custom().setSocketTimeout(connectionTimeOut).setConnectionRequestTimeout(connectionTimeOut).setConnectTimeout(connectionTimeOut).build();
    return builder.setDefaultRequestConfig(requestConfig).setSSLContext(context).build();
  }
}
