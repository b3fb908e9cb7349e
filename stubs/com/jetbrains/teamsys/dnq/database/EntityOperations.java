// Stand-in for the host server's entity operations: null-safe identity, change state and removal.
package com.jetbrains.teamsys.dnq.database;

import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.database.TransientEntityImpl;
import jetbrains.exodus.database.TransientEntityStore;
import jetbrains.exodus.entitystore.Entity;

public class EntityOperations {
    public static boolean equals(Entity a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    public static boolean hasChanges(TransientEntity e, String name) {
        return e.hasChanges(name);
    }

    public static boolean isNew(Entity e) {
        return ((TransientEntity) e).isNew();
    }

    public static boolean isRemoved(Entity e) {
        return ((TransientEntityImpl) e).isRemoved();
    }

    // the host deletes an issue by marking it deleted; every other entity is removed
    public static void remove(Entity e) {
        if ("Issue".equals(e.getType())) ((TransientEntityImpl) e).setProperty("deleted", true);
        else TransientEntityStore.getInstance().session().remove((TransientEntityImpl) e);
    }
}
