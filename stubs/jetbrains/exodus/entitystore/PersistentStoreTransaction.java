// Stand-in for the host server's entity store: token for the last flushed (committed) state that snapshots read.
package jetbrains.exodus.entitystore;

public class PersistentStoreTransaction {
}
