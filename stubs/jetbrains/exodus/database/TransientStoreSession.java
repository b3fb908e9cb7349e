// Stand-in for the host server's transient session: the thread's uncommitted changes; flush runs triggers, listeners and validation, then commits.
package jetbrains.exodus.database;

import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import com.jetbrains.teamsys.dnq.database.ReadonlyTransientEntityImpl;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import jetbrains.exodus.database.exceptions.ConstraintsValidationException;
import jetbrains.exodus.database.exceptions.DataIntegrityViolationException;
import jetbrains.exodus.database.exceptions.EntityFieldHandler;
import jetbrains.exodus.database.exceptions.EntityRemovedException;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.EntityAdapter;
import jetbrains.exodus.entitystore.EntityData;
import jetbrains.exodus.entitystore.EntityId;
import jetbrains.exodus.entitystore.PersistentStoreTransaction;
import jetbrains.exodus.query.metadata.AssociationEndMetaData;
import jetbrains.exodus.query.metadata.AssociationEndType;
import jetbrains.exodus.query.metadata.EntityMetaData;
import jetbrains.exodus.query.metadata.ModelMetaData;
import jetbrains.teamsys.dnq.runtime.eventsCompat.EventsMultiplexerLegacy;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.persistent.listeners.GlobalXdListener;

public class TransientStoreSession implements TransientChangesTracker {
    private final TransientEntityStore store;
    private final Map<EntityId, EntityData> work = new LinkedHashMap<>();
    private final Set<EntityId> removed = new LinkedHashSet<>();

    TransientStoreSession(TransientEntityStore store) {
        this.store = store;
    }

    EntityData read(EntityId id) {
        EntityData d = work.get(id);
        return d != null ? d : store.getPersistentStore().data(id);
    }

    boolean exists(EntityId id) {
        return !removed.contains(id) && read(id) != null;
    }

    Set<EntityId> ids() {
        return work.keySet();
    }

    EntityData edit(TransientEntityImpl e) {
        if (removed.contains(e.getId())) throw new EntityRemovedException(e);
        return work.computeIfAbsent(e.getId(), id -> {
            EntityData d = store.getPersistentStore().data(id);
            if (d == null) throw new EntityRemovedException(e);
            return d.copy();
        });
    }

    public TransientEntityImpl create(String type) {
        EntityId id = store.getPersistentStore().newId(type);
        work.put(id, new EntityData());
        return store.entity(id);
    }

    // removes the entity and its aggregated children, and unlinks it from the entities it links to
    public void remove(TransientEntityImpl e) {
        if (!exists(e.getId())) return;
        for (String type : ModelMetaData.INSTANCE.typeChain(e.getType())) {
            EntityMetaData m = ModelMetaData.INSTANCE.getEntityMetaData(type);
            if (m == null) continue;
            for (AssociationEndMetaData end : m.getEnds().values()) {
                if (end.getAssociationEndType() != AssociationEndType.ParentEnd) continue;
                for (Entity child : e.getLinks(end.getName())) remove((TransientEntityImpl) child);
            }
        }
        for (Set<Entity> targets : e.edit().links.values()) {
            for (Entity t : targets) {
                if (!t.equals(e) && exists(t.getId())) ((TransientEntityImpl) t).forget(e);
            }
        }
        removed.add(e.getId());
    }

    public void flush() {
        try {
            commit();
        } catch (RuntimeException e) {
            // a failed flush drops what was changed since the last one
            revert();
            throw e;
        }
    }

    private void commit() {
        List<TransientEntityImpl> added = new ArrayList<>(), updated = new ArrayList<>(), gone = new ArrayList<>();
        changes(added, updated, gone);
        for (TransientEntityImpl e : both(added, updated)) {
            Object legacy = DnqUtils.getPersistentClassInstance(e, null);
            if (legacy instanceof BasePersistentClassImpl) ((BasePersistentClassImpl) legacy).executeBeforeFlushTrigger(e);
        }
        for (GlobalXdListener<?> l : GlobalXdListener.all) {
            for (TransientEntityImpl e : added) l.fireAdded(e);
            for (TransientEntityImpl e : updated) l.fireUpdated(new ReadonlyTransientEntityImpl(e, store), e);
        }
        changes(added, updated, gone);
        validate(both(added, updated));
        for (TransientEntityImpl e : added) {
            for (EntityAdapter<Entity> a : listeners(e)) a.addedSync(e);
        }
        for (TransientEntityImpl e : updated) {
            for (EntityAdapter<Entity> a : listeners(e)) a.updatedSync(new ReadonlyTransientEntityImpl(e, store), e);
        }
        for (TransientEntityImpl e : gone) {
            for (EntityAdapter<Entity> a : listeners(e)) a.removedSyncAfterConstraints(new ReadonlyTransientEntityImpl(e, store));
        }
        Map<EntityId, EntityData> kept = new LinkedHashMap<>(work);
        kept.keySet().removeAll(removed);
        store.getPersistentStore().commit(kept, removed);
        revert();
    }

    public void revert() {
        work.clear();
        removed.clear();
    }

    private void changes(List<TransientEntityImpl> added, List<TransientEntityImpl> updated, List<TransientEntityImpl> gone) {
        added.clear();
        updated.clear();
        gone.clear();
        for (Map.Entry<EntityId, EntityData> en : work.entrySet()) {
            EntityData base = store.getPersistentStore().data(en.getKey());
            TransientEntityImpl e = store.entity(en.getKey());
            if (removed.contains(en.getKey())) {
                if (base != null) gone.add(e);
            } else if (base == null) {
                added.add(e);
            } else if (!base.same(en.getValue())) {
                updated.add(e);
            }
        }
    }

    private static List<TransientEntityImpl> both(List<TransientEntityImpl> a, List<TransientEntityImpl> b) {
        List<TransientEntityImpl> result = new ArrayList<>(a);
        result.addAll(b);
        return result;
    }

    private static List<EntityAdapter<Entity>> listeners(Entity e) {
        return EventsMultiplexerLegacy.getInstance().getListeners(e.getType());
    }

    private void validate(List<TransientEntityImpl> entities) {
        List<DataIntegrityViolationException> errors = new ArrayList<>();
        for (TransientEntityImpl e : entities) {
            for (String type : ModelMetaData.INSTANCE.typeChain(e.getType())) {
                EntityMetaData m = ModelMetaData.INSTANCE.getEntityMetaData(type);
                if (m == null) continue;
                for (String p : m.getRequiredProperties()) {
                    if (e.getProperty(p) == null && e.getBlobString(p) == null) {
                        errors.add(new DataIntegrityViolationException("Property " + p + " is required", new EntityFieldHandler(e.getId())));
                    }
                }
                for (AssociationEndMetaData end : m.getEnds().values()) {
                    if (end.getCardinality().isRequired() && e.getLinks(end.getName()).isEmpty()) {
                        errors.add(new DataIntegrityViolationException("Link " + end.getName() + " is required", new EntityFieldHandler(e.getId())));
                    }
                }
            }
        }
        if (!errors.isEmpty()) throw new ConstraintsValidationException(errors);
    }

    public TransientChangesTracker getTransientChangesTracker() {
        return this;
    }

    /**
     * In this stub the change description holds only the entity. In Xodus-DNQ a
     * TransientEntityChange also gives the change type and the properties and links that changed.
     */
    public TransientEntityChange getChangeDescription(TransientEntity e) {
        return () -> e;
    }

    public TransientEntity getSnapshotEntity(TransientEntity e) {
        return new ReadonlyTransientEntityImpl(e, store);
    }

    /**
     * This stub builds a new transaction on each call. Xodus-DNQ instead returns the snapshot
     * transaction the session reads its starting state from.
     */
    public PersistentStoreTransaction getSnapshot() {
        return new PersistentStoreTransaction();
    }
}
