// Stand-in for the host server's collection runtime: a write-through sorted map sequence view.
package jetbrains.mps.internal.collections.runtime;

import java.util.Comparator;
import java.util.SortedMap;
import java.util.TreeMap;

public class SortedMapSequence<K, V> extends MapSequence<K, V> implements ISortedMapSequence<K, V> {
    private final SortedMap<K, V> map;

    private SortedMapSequence(SortedMap<K, V> map) {
        super(map);
        this.map = map;
    }

    public static <K, V> ISortedMapSequence<K, V> fromMap(SortedMap<K, V> map) {
        return new SortedMapSequence<>(map == null ? new TreeMap<>() : map);
    }

    public Comparator<? super K> comparator() {
        return map.comparator();
    }

    public SortedMap<K, V> subMap(K from, K to) {
        return map.subMap(from, to);
    }

    public SortedMap<K, V> headMap(K to) {
        return map.headMap(to);
    }

    public SortedMap<K, V> tailMap(K from) {
        return map.tailMap(from);
    }

    public K firstKey() {
        return map.firstKey();
    }

    public K lastKey() {
        return map.lastKey();
    }
}
