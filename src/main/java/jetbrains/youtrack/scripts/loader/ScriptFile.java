/*
 * Wraps one script resource URL as a ScriptSource, giving its body as a stream and a modification
 * time taken from the file or jar that holds it. Loaders build an instance from a name and URL,
 * then chain the setters to fill in version, read-only flag, auto-attach flag and title. The time
 * comes from getLastModified once and is then kept in a static counter, so every instance in the
 * process reports the same value.
 */
package jetbrains.youtrack.scripts.loader;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ScriptFile implements ScriptSource {

  private static final String SEPARATOR = ".jar!";
  /**
   * Shared by all instances; 0 means no time has been stored yet.
   */
  private static AtomicLong modificationTimestamp = new AtomicLong(0);
  protected static Log log = LogFactory.getLog(ScriptFile.class);

  private final String name;
  private final URL resource;

  private int version;
  private boolean autoAttached;
  private boolean readOnly;
  private String title;

  public ScriptFile(String name, URL resource) {
    this.name = name;
    this.resource = resource;
  }

  @Override
  public String getName() {
    return name;
  }

  /**
   * Last-modified timestamp of the file or jar holding the first resource asked, shared by all script files.
   */
  @Override
  public Long getUpdated() {
    long timestamp = modificationTimestamp.get();
    // A lookup that yields null leaves the cache at 0, and so does a file whose lastModified is 0,
    // so the next call asks the file system again.
    if (timestamp == 0) {
      Long lastModified = getLastModified();
      if (lastModified == null) {
        return null;
      }
      timestamp = lastModified;
      modificationTimestamp.set(timestamp);
    }
    return timestamp;
  }

  @Override
  public InputStream getBody() {
    try {
      return (InputStream) resource.getContent();
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  @Override
  public boolean isReadOnly() {
    return readOnly;
  }

  @Override
  public boolean isAutoAttached() {
    return autoAttached;
  }

  @Override
  public String getTitle() {
    return title;
  }

  @Override
  public int getVersion() {
    return version;
  }

  private Long getLastModified() {
    String filePath = resource.getFile();
    if (filePath == null || filePath.length() == 0) {
      if (log.isWarnEnabled()) {
        log.warn("Resource " + resource + " does not represent a file");
      }
      return null;
    }
    // URL paths inside a jar contain ".jar!"; for "jar:file:/wf/a.jar!/wf/r.js" getFile gives
    // "file:/wf/a.jar!/wf/r.js", and the cut below yields "file:/wf/a.jar", so the jar's own time
    // is used.
    int separatorIndex = filePath.indexOf(SEPARATOR);
    if (separatorIndex == -1) {
      try {
        final File file = new File(resource.toURI());
        return file.lastModified();
      } catch (Exception e) {
        if (log.isWarnEnabled()) {
          log.warn("Exception retrieving lastModified time for " + resource, e);
        }
        return null;
      }
    } else {
      try {
        final File jarFile = new File(new URL(StringUtils.substring(filePath, 0, separatorIndex) + ".jar").toURI());
        return jarFile.lastModified();
      } catch (IOException e) {
        if (log.isWarnEnabled()) {
          log.warn("Exception retrieving lastModified time for " + resource, e);
        }
        return null;
      } catch (URISyntaxException e) {
        if (log.isWarnEnabled()) {
          log.warn("Exception retrieving lastModified time for " + resource, e);
        }
      }
      return null;
    }
  }

  /**
   * Each setter returns this so the loaders can chain them after the constructor.
   */
  public ScriptFile setVersion(int version) {
    this.version = version;
    return this;
  }

  public ScriptFile setAutoAttached(boolean autoAttached) {
    this.autoAttached = autoAttached;
    return this;
  }

  public ScriptFile setReadOnly(boolean readOnly) {
    this.readOnly = readOnly;
    return this;
  }

  public ScriptFile setTitle(String title) {
    this.title = title;
    return this;
  }

}
