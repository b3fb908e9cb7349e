/*
 * Describes one script to load: name, change time, body, flags, title and package version.
 */
package jetbrains.youtrack.scripts.loader;

import java.io.InputStream;

public interface ScriptSource {
  String getName();

  Long getUpdated();

  InputStream getBody();

  boolean isReadOnly();

  boolean isAutoAttached();

  String getTitle();

  int getVersion();
}
