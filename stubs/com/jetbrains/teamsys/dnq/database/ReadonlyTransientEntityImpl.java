// Stand-in for the host server's read-only entity: a frozen view of an entity's state at the last flush.
package com.jetbrains.teamsys.dnq.database;

import jetbrains.exodus.database.TransientEntityImpl;
import jetbrains.exodus.database.TransientEntityStore;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.EntityData;

public class ReadonlyTransientEntityImpl extends TransientEntityImpl {
    private final EntityData snapshot;

    public ReadonlyTransientEntityImpl(Entity snapshot, TransientEntityStore store) {
        super(store, snapshot.getId());
        this.snapshot = ((TransientEntityImpl) snapshot).base();
    }

    @Override
    public EntityData data() {
        return snapshot;
    }

    @Override
    public EntityData base() {
        return snapshot;
    }

    @Override
    public EntityData edit() {
        throw new UnsupportedOperationException("Entity " + id + " is read-only");
    }
}
