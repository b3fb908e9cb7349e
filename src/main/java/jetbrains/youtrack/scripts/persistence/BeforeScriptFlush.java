/*
 * Declares one callback that receives a script entity; what it does is left to each
 * implementation.
 */
package jetbrains.youtrack.scripts.persistence;

import jetbrains.exodus.entitystore.Entity;

public interface BeforeScriptFlush {
  void beforeFlush(Entity script);
}
