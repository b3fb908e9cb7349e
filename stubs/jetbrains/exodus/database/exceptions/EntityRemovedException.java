// Stand-in for the host server's store: thrown when a removed entity is used.
package jetbrains.exodus.database.exceptions;

import jetbrains.exodus.entitystore.Entity;

public class EntityRemovedException extends RuntimeException {
    public EntityRemovedException(Entity entity) {
        super("Entity " + entity.getId() + " was removed");
    }
}
