// Stand-in for the host server's event dispatch: per-entity-type listeners that flush calls.
package jetbrains.teamsys.dnq.runtime.eventsCompat;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.EntityAdapter;
import jetbrains.exodus.query.metadata.ModelMetaData;

public class EventsMultiplexerLegacy {
    private static final EventsMultiplexerLegacy INSTANCE = new EventsMultiplexerLegacy();
    private final Map<String, List<EntityAdapter<Entity>>> listeners = new ConcurrentHashMap<>();

    public static EventsMultiplexerLegacy getInstance() {
        return INSTANCE;
    }

    public void addListener(String entityType, EntityAdapter<Entity> listener) {
        listeners.computeIfAbsent(entityType, k -> new CopyOnWriteArrayList<>()).add(listener);
    }

    // listeners of the type and of its supertypes
    public List<EntityAdapter<Entity>> getListeners(String entityType) {
        List<EntityAdapter<Entity>> result = new ArrayList<>();
        for (String type : ModelMetaData.INSTANCE.typeChain(entityType)) result.addAll(listeners.getOrDefault(type, List.of()));
        return result;
    }
}
