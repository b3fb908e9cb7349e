// Stand-in for the host server's entity store: an entity id made of a type id and a store-wide local id.
package jetbrains.exodus.entitystore;

public record EntityId(int typeId, long localId) {
    public int getTypeId() {
        return typeId;
    }

    @Override
    public String toString() {
        return typeId + "-" + localId;
    }
}
