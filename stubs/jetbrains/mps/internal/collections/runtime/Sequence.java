// Stand-in for the host server's collection runtime: wraps iterables and arrays as sequences (null gives an empty one).
package jetbrains.mps.internal.collections.runtime;

import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

public abstract class Sequence<T> implements ISequence<T> {
    public static <T> ISequence<T> fromIterable(Iterable<T> it) {
        Iterable<T> source = it == null ? Collections.emptyList() : it;
        return new Sequence<T>() {
            public Iterator<T> iterator() {
                return source.iterator();
            }
        };
    }

    @SafeVarargs
    public static <T> ISequence<T> fromArray(T... array) {
        return fromIterable(array == null ? null : Arrays.asList(array));
    }

    static <T> Stream<T> items(Iterable<T> it) {
        return StreamSupport.stream(it.spliterator(), false);
    }
}
