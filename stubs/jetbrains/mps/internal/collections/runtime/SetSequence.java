// Stand-in for the host server's collection runtime: a write-through set sequence view.
package jetbrains.mps.internal.collections.runtime;

import java.util.AbstractSet;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class SetSequence<T> extends AbstractSet<T> implements ISetSequence<T> {
    private final Set<T> set;

    private SetSequence(Set<T> set) {
        this.set = set;
    }

    public static <T> ISetSequence<T> fromSet(Set<T> set) {
        return new SetSequence<>(set == null ? new HashSet<>() : set);
    }

    public Iterator<T> iterator() {
        return set.iterator();
    }

    public int size() {
        return set.size();
    }

    public boolean add(T t) {
        return set.add(t);
    }

    public boolean contains(Object o) {
        return set.contains(o);
    }

    public boolean remove(Object o) {
        return set.remove(o);
    }

    public void clear() {
        set.clear();
    }
}
