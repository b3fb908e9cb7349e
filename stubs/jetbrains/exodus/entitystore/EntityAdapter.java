// Stand-in for the host server's entity store: per-type change listener called at flush; all callbacks do nothing by default.
package jetbrains.exodus.entitystore;

public class EntityAdapter<T> {
    public void addedSync(T added) {
    }

    public void updatedSync(T old, T current) {
    }

    public void removedSyncAfterConstraints(T removed) {
    }
}
