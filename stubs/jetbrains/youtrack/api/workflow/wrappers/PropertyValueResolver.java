// Stand-in for the host scripting API: reads, writes and tracks one property of an entity for scripts.
package jetbrains.youtrack.api.workflow.wrappers;

import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.entitystore.Entity;

public interface PropertyValueResolver extends ValueResolver {
    String getPropertyName();

    Object get(Entity e);

    boolean has(Entity e);

    Object getAddedLinks(TransientEntity e);

    Object getRemovedLinks(TransientEntity e);

    Object getOldValue(TransientEntity e);

    boolean isChanged(TransientEntity e);

    boolean isAccessible(Entity e, Entity user, boolean write);

    void set(Entity e, Object value);
}
