// Stand-in for the host server's change tracker: changes and snapshots since the last flush.
package jetbrains.exodus.database;

import jetbrains.exodus.entitystore.PersistentStoreTransaction;

public interface TransientChangesTracker {
    TransientEntityChange getChangeDescription(TransientEntity e);

    TransientEntity getSnapshotEntity(TransientEntity e);

    PersistentStoreTransaction getSnapshot();
}
