// Stand-in for the host server's entity store: an entity with a type, an id, properties, blobs and links.
package jetbrains.exodus.entitystore;

public interface Entity {
    String getType();

    EntityId getId();

    String toIdString();

    void setProperty(String name, Comparable value);

    String getBlobString(String name);

    Entity getSnapshot(PersistentStoreTransaction txn);
}
