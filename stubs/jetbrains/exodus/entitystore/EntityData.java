// Stand-in for the host server's entity store: the stored state of one entity (properties, blobs, links).
package jetbrains.exodus.entitystore;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public final class EntityData {
    public final Map<String, Comparable> props = new HashMap<>();
    public final Map<String, String> blobs = new HashMap<>();
    public final Map<String, Set<Entity>> links = new HashMap<>();

    public EntityData copy() {
        EntityData d = new EntityData();
        d.props.putAll(props);
        d.blobs.putAll(blobs);
        links.forEach((name, targets) -> d.links.put(name, new LinkedHashSet<>(targets)));
        return d;
    }

    public Object value(String name) {
        Object v = props.get(name);
        if (v == null) v = blobs.get(name);
        return v != null ? v : links.get(name);
    }

    public boolean same(EntityData d) {
        return props.equals(d.props) && blobs.equals(d.blobs) && links.equals(d.links);
    }
}
