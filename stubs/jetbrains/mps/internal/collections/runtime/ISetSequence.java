// Stand-in for the host server's collection runtime: a set that is also a sequence.
package jetbrains.mps.internal.collections.runtime;

import java.util.Set;

public interface ISetSequence<T> extends ISequence<T>, Set<T> {
    boolean isEmpty();

    boolean contains(Object o);

    default T addElement(T t) {
        add(t);
        return t;
    }

    default T removeElement(T t) {
        return remove(t) ? t : null;
    }
}
