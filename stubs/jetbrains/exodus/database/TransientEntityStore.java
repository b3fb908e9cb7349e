// Stand-in for the host server's transient entity store: the single in-memory store, one session per thread.
package jetbrains.exodus.database;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.EntityId;
import jetbrains.exodus.entitystore.PersistentEntityStoreImpl;
import jetbrains.exodus.query.metadata.ModelMetaData;

public class TransientEntityStore {
    private static TransientEntityStore instance;
    private final PersistentEntityStoreImpl persistent = new PersistentEntityStoreImpl();
    private final ThreadLocal<TransientStoreSession> sessions = new ThreadLocal<>();

    private TransientEntityStore() {
    }

    public static synchronized TransientEntityStore getInstance() {
        if (instance == null) instance = new TransientEntityStore();
        return instance;
    }

    public PersistentEntityStoreImpl getPersistentStore() {
        return persistent;
    }

    public TransientStoreSession getThreadSession() {
        return sessions.get();
    }

    public TransientStoreSession session() {
        TransientStoreSession s = sessions.get();
        if (s == null) throw new IllegalStateException("No transaction in this thread");
        return s;
    }

    // runs the block in a new transaction and commits it, or joins the thread's open transaction
    public <T> T transactional(boolean readonly, Object isolation, boolean nested, Function<TransientStoreSession, T> block) {
        // The readonly, isolation and nested arguments are ignored in this stub, so a block run as
        // read-only still commits what it changes; in Xodus a read-only transaction refuses
        // changes.
        TransientStoreSession s = sessions.get();
        if (s != null) return block.apply(s);
        s = new TransientStoreSession(this);
        sessions.set(s);
        try {
            T result = block.apply(s);
            s.flush();
            return result;
        } finally {
            s.revert();
            sessions.remove();
        }
    }

    public TransientEntityImpl entity(EntityId id) {
        return new TransientEntityImpl(this, id);
    }

    public boolean exists(EntityId id) {
        TransientStoreSession s = sessions.get();
        return s != null ? s.exists(id) : persistent.data(id) != null;
    }

    // all entities of the type and its subtypes that this thread sees
    public List<Entity> all(String type) {
        Set<EntityId> ids = new LinkedHashSet<>(persistent.ids());
        TransientStoreSession s = sessions.get();
        if (s != null) ids.addAll(s.ids());
        List<Entity> result = new ArrayList<>();
        for (EntityId id : ids) {
            if (exists(id) && ModelMetaData.INSTANCE.isA(persistent.getEntityType(id.getTypeId()), type)) result.add(entity(id));
        }
        return result;
    }

    public void deleteEntityTypeRefactoring(String type) {
        for (Entity e : all(type)) session().remove((TransientEntityImpl) e);
    }
}
