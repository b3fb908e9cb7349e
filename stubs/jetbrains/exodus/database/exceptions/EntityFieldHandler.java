// Stand-in for the host server's store: names the entity a constraint violation belongs to.
package jetbrains.exodus.database.exceptions;

import jetbrains.exodus.entitystore.EntityId;

public class EntityFieldHandler {
    private final EntityId entityId;

    public EntityFieldHandler(EntityId entityId) {
        this.entityId = entityId;
    }

    public EntityId getEntityId() {
        return entityId;
    }
}
