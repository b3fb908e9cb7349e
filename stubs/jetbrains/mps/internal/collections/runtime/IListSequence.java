// Stand-in for the host server's collection runtime: a list that is also a sequence.
package jetbrains.mps.internal.collections.runtime;

import java.util.List;

public interface IListSequence<T> extends ISequence<T>, List<T> {
    boolean isEmpty();

    boolean contains(Object o);

    default T addElement(T t) {
        add(t);
        return t;
    }

    default T getElement(int i) {
        return get(i);
    }
}
