// Stand-in for the host server's persistent entity store: committed entity states and entity type ids, in memory.
package jetbrains.exodus.entitystore;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Holds committed entity states only in memory, unlike Xodus, whose persistent store writes
 * entities to disk.
 */
public class PersistentEntityStoreImpl {
    private final List<String> types = new ArrayList<>();
    private final Map<EntityId, EntityData> data = new LinkedHashMap<>();
    private long lastId;

    public synchronized String getEntityType(int typeId) {
        return types.get(typeId);
    }

    public synchronized EntityId newId(String type) {
        if (!types.contains(type)) types.add(type);
        return new EntityId(types.indexOf(type), ++lastId);
    }

    public synchronized EntityData data(EntityId id) {
        return data.get(id);
    }

    public synchronized List<EntityId> ids() {
        return new ArrayList<>(data.keySet());
    }

    public synchronized void commit(Map<EntityId, EntityData> changed, Set<EntityId> removed) {
        data.putAll(changed);
        data.keySet().removeAll(removed);
    }
}
