// Stand-in for the host server's legacy persistent class: the per-type singleton that creates entities and hooks into flush.
package com.jetbrains.teamsys.dnq.database;

import jetbrains.exodus.database.TransientEntityStore;
import jetbrains.exodus.entitystore.Entity;

public class BasePersistentClassImpl {
    protected Entity _constructor(String entityType) {
        return TransientEntityStore.getInstance().session().create(entityType);
    }

    public void executeBeforeFlushTrigger(Entity entity) {
    }
}
