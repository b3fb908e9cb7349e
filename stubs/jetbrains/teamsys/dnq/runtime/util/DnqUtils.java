// Stand-in for the host server's entity utilities: legacy class registry, type checks and access to the store, session and model.
package jetbrains.teamsys.dnq.runtime.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import jetbrains.exodus.database.TransientEntityStore;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.metadata.ModelMetaData;

public class DnqUtils {
    private static final Map<String, Object> instances = new ConcurrentHashMap<>();

    // the legacy singleton of the type (or of the entity's type), looked up along the supertypes
    @SuppressWarnings("unchecked")
    public static <T> T getPersistentClassInstance(Entity e, String entityType) {
        for (String type : ModelMetaData.INSTANCE.typeChain(entityType != null ? entityType : e.getType())) {
            Object instance = instances.get(type);
            if (instance != null) return (T) instance;
        }
        return null;
    }

    public static void setPersistentClassInstance(String entityType, Object instance) {
        instances.put(entityType, instance);
    }

    public static Entity cast(Object o, String entityType) {
        return (Entity) o;
    }

    public static boolean _instanceOf(Object o, String entityType) {
        return o instanceof Entity && ModelMetaData.INSTANCE.isA(((Entity) o).getType(), entityType);
    }

    public static TransientStoreSession getCurrentTransientSession() {
        return TransientEntityStore.getInstance().getThreadSession();
    }

    public static TransientEntityStore getTransientStore() {
        return TransientEntityStore.getInstance();
    }

    public static ModelMetaData getModelMetaData() {
        return ModelMetaData.INSTANCE;
    }
}
