// Stand-in for the host server's store utilities: brings an entity into the thread's session.
package com.jetbrains.teamsys.dnq.database;

import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.database.TransientEntityImpl;
import jetbrains.exodus.database.exceptions.EntityRemovedException;

public class TransientStoreUtil {
    public static TransientEntity reattach(TransientEntity e) {
        if (((TransientEntityImpl) e).isRemoved()) throw new EntityRemovedException(e);
        return e.getStore().entity(e.getId());
    }
}
