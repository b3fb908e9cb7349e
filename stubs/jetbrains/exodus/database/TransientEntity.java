// Stand-in for the host server's transient entity: an entity seen through the thread's session, with change tracking.
package jetbrains.exodus.database;

import jetbrains.exodus.entitystore.Entity;

public interface TransientEntity extends Entity {
    boolean isNew();

    Iterable<Entity> getAddedLinks(String name);

    Iterable<Entity> getRemovedLinks(String name);

    boolean hasChanges(String name);

    TransientEntityStore getStore();

    Entity getPersistentEntity();
}
