// Stand-in for the host server's collection runtime: a write-through list sequence view.
package jetbrains.mps.internal.collections.runtime;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ListSequence<T> extends AbstractList<T> implements IListSequence<T> {
    private final List<T> list;

    private ListSequence(List<T> list) {
        this.list = list;
    }

    public static <T> IListSequence<T> fromList(List<T> list) {
        return new ListSequence<>(list == null ? new ArrayList<>() : list);
    }

    @SafeVarargs
    public static <T> IListSequence<T> fromListAndArray(List<T> list, T... array) {
        IListSequence<T> result = fromList(list);
        result.addAll(Arrays.asList(array));
        return result;
    }

    public T get(int i) {
        return list.get(i);
    }

    public int size() {
        return list.size();
    }

    public T set(int i, T t) {
        return list.set(i, t);
    }

    public void add(int i, T t) {
        list.add(i, t);
    }

    public T remove(int i) {
        return list.remove(i);
    }
}
