/*
 * Writes a package entity to an output stream and reads one back from an input stream, with the
 * format left to implementations.
 */
package jetbrains.youtrack.scripts.persistence;

import java.io.InputStream;
import java.io.OutputStream;

import jetbrains.exodus.entitystore.Entity;

public interface PackageJsonMarshaller {
  void marshall(Entity pkg, OutputStream os);

  void unmarshall(Entity pkg, InputStream is);
}
