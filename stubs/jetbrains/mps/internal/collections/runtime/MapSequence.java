// Stand-in for the host server's collection runtime: a write-through map view iterated as key/value pairs.
package jetbrains.mps.internal.collections.runtime;

import java.util.AbstractMap;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class MapSequence<K, V> extends AbstractMap<K, V> implements IMapSequence<K, V> {
    private final Map<K, V> map;

    MapSequence(Map<K, V> map) {
        this.map = map;
    }

    public static <K, V> IMapSequence<K, V> fromMap(Map<K, V> map) {
        return new MapSequence<>(map == null ? new HashMap<>() : map);
    }

    @SafeVarargs
    public static <K, V> KeysArray<K, V> fromMapAndKeysArray(Map<K, V> map, K... keys) {
        return values -> {
            IMapSequence<K, V> result = fromMap(map);
            for (int i = 0; i < keys.length; i++) {
                result.put(keys[i], values[i]);
            }
            return result;
        };
    }

    public interface KeysArray<K, V> {
        IMapSequence<K, V> withValues(V... values);
    }

    public Iterator<IMapping<K, V>> iterator() {
        return Sequence.items(map.entrySet()).<IMapping<K, V>>map(e -> new IMapping<K, V>() {
            public K key() {
                return e.getKey();
            }

            public V value() {
                return e.getValue();
            }
        }).iterator();
    }

    public Set<Map.Entry<K, V>> entrySet() {
        return map.entrySet();
    }

    public V get(Object key) {
        return map.get(key);
    }

    public V put(K key, V value) {
        return map.put(key, value);
    }

    public boolean containsKey(Object key) {
        return map.containsKey(key);
    }

    public V remove(Object key) {
        return map.remove(key);
    }
}
