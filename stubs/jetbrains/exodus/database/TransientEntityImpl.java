// Stand-in for the host server's transient entity: a handle by id; its state lives in the thread's session or in the committed store.
package jetbrains.exodus.database;

import com.jetbrains.teamsys.dnq.database.ReadonlyTransientEntityImpl;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import jetbrains.exodus.database.exceptions.EntityRemovedException;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.EntityData;
import jetbrains.exodus.entitystore.EntityId;
import jetbrains.exodus.entitystore.PersistentStoreTransaction;

public class TransientEntityImpl implements TransientEntity {
    protected final TransientEntityStore store;
    protected final EntityId id;

    public TransientEntityImpl(TransientEntityStore store, EntityId id) {
        this.store = store;
        this.id = id;
    }

    // current state in this thread
    public final EntityData live() {
        TransientStoreSession s = store.getThreadSession();
        EntityData d = s != null ? s.read(id) : store.getPersistentStore().data(id);
        if (d == null) throw new EntityRemovedException(this);
        return d;
    }

    // state this entity reads from
    public EntityData data() {
        return live();
    }

    // state at the last flush
    public EntityData base() {
        EntityData d = store.getPersistentStore().data(id);
        return d != null ? d : new EntityData();
    }

    public EntityData edit() {
        return store.session().edit(this);
    }

    public String getType() {
        return store.getPersistentStore().getEntityType(id.getTypeId());
    }

    public EntityId getId() {
        return id;
    }

    public String toIdString() {
        return id.toString();
    }

    public Comparable getProperty(String name) {
        return data().props.get(name);
    }

    public void setProperty(String name, Comparable value) {
        if (value == null) edit().props.remove(name);
        else edit().props.put(name, value);
    }

    public String getBlobString(String name) {
        return data().blobs.get(name);
    }

    public void setBlobString(String name, String value) {
        if (value == null) edit().blobs.remove(name);
        else edit().blobs.put(name, value);
    }

    public List<Entity> getLinks(String name) {
        List<Entity> result = new ArrayList<>();
        for (Entity t : data().links.getOrDefault(name, Set.of())) {
            if (store.exists(t.getId())) result.add(t);
        }
        return result;
    }

    public Entity getLink(String name) {
        List<Entity> targets = getLinks(name);
        return targets.isEmpty() ? null : targets.get(0);
    }

    public void addLink(String name, Entity target) {
        edit().links.computeIfAbsent(name, k -> new LinkedHashSet<>()).add(store.entity(target.getId()));
    }

    public void deleteLink(String name, Entity target) {
        Set<Entity> targets = edit().links.get(name);
        if (targets != null && targets.remove(target) && targets.isEmpty()) edit().links.remove(name);
    }

    public void clearLinks(String name) {
        edit().links.remove(name);
    }

    // drops every link of this entity that points to target
    public void forget(Entity target) {
        edit().links.values().removeIf(targets -> targets.remove(target) && targets.isEmpty());
    }

    public boolean isNew() {
        return store.getPersistentStore().data(id) == null;
    }

    public boolean isRemoved() {
        return !store.exists(id);
    }

    public Iterable<Entity> getAddedLinks(String name) {
        return diff(live(), base(), name);
    }

    public Iterable<Entity> getRemovedLinks(String name) {
        return diff(base(), live(), name);
    }

    private static List<Entity> diff(EntityData a, EntityData b, String name) {
        List<Entity> result = new ArrayList<>(a.links.getOrDefault(name, Set.of()));
        result.removeAll(b.links.getOrDefault(name, Set.of()));
        return result;
    }

    public boolean hasChanges(String name) {
        return !Objects.equals(base().value(name), live().value(name));
    }

    public TransientEntityStore getStore() {
        return store;
    }

    /**
     * This stub returns the entity itself, unlike Xodus-DNQ, whose transient entity wraps a
     * separate persistent entity and returns that here.
     */
    public Entity getPersistentEntity() {
        return this;
    }

    public Entity getSnapshot(PersistentStoreTransaction txn) {
        return new ReadonlyTransientEntityImpl(this, store);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof TransientEntityImpl && id.equals(((TransientEntityImpl) o).id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return getType() + "[" + id + "]";
    }
}
