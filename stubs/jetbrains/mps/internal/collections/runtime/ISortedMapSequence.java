// Stand-in for the host server's collection runtime: a sorted map that is also a sequence.
package jetbrains.mps.internal.collections.runtime;

import java.util.SortedMap;

public interface ISortedMapSequence<K, V> extends IMapSequence<K, V>, SortedMap<K, V> {
}
