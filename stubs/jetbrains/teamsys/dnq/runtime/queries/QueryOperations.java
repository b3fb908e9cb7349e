// Stand-in for the host server's queries: filters the entities this thread sees with a query tree, plus iterable helpers.
package jetbrains.teamsys.dnq.runtime.queries;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import jetbrains.exodus.database.TransientEntityStore;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.NodeBase;

public class QueryOperations {
    public static Iterable<Entity> query(Iterable<Entity> source, String entityType, NodeBase tree) {
        List<Entity> result = new ArrayList<>();
        for (Entity e : source != null ? source : queryGetAll(entityType)) {
            if (tree.matches(e)) result.add(e);
        }
        return result;
    }

    public static Iterable<Entity> queryGetAll(String entityType) {
        return TransientEntityStore.getInstance().all(entityType);
    }

    public static Entity getFirst(Iterable<Entity> it) {
        Iterator<Entity> i = it.iterator();
        return i.hasNext() ? i.next() : null;
    }

    public static Entity getLast(Iterable it) {
        Entity last = null;
        for (Object e : it) last = (Entity) e;
        return last;
    }

    public static boolean isEmpty(Iterable<Entity> it) {
        return !it.iterator().hasNext();
    }

    public static Iterable<Entity> concat(Iterable<Entity> a, Iterable<Entity> b) {
        List<Entity> result = new ArrayList<>();
        a.forEach(result::add);
        b.forEach(result::add);
        return result;
    }

    public static Iterable<Entity> union(Iterable<Entity> a, Iterable<Entity> b) {
        Set<Entity> result = new LinkedHashSet<>();
        a.forEach(result::add);
        b.forEach(result::add);
        return result;
    }

    public static Iterable<Entity> exclude(Iterable<Entity> a, Iterable<Entity> b) {
        Set<Entity> drop = new LinkedHashSet<>();
        b.forEach(drop::add);
        List<Entity> result = new ArrayList<>();
        a.forEach(e -> {
            if (!drop.contains(e)) result.add(e);
        });
        return result;
    }

    public static Iterable<Entity> distinct(Iterable<Entity> it) {
        return union(it, List.of());
    }
}
