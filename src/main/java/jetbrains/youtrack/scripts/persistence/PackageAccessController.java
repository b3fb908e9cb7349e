/*
 * Takes a package entity, a creator entity and an operation, and returns a message string decided
 * by the implementation.
 */
package jetbrains.youtrack.scripts.persistence;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.youtrack.core.security.Operation;

public interface PackageAccessController {
  String getAccessMessage(Entity pkg, Entity creator, Operation op);
}
