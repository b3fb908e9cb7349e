// Stand-in for the host server's collection runtime: a map that is also a sequence of its key/value pairs.
package jetbrains.mps.internal.collections.runtime;

import java.util.Map;

public interface IMapSequence<K, V> extends ISequence<IMapping<K, V>>, Map<K, V> {
    boolean isEmpty();
}
