// Stand-in for the host server's collection runtime: a re-iterable sequence whose query operations are lazy views.
package jetbrains.mps.internal.collections.runtime;

import java.lang.reflect.Array;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import static jetbrains.mps.internal.collections.runtime.Sequence.items;

public interface ISequence<T> extends Iterable<T> {
    default <U> ISequence<U> select(ISelector<? super T, ? extends U> s) {
        return Sequence.fromIterable(() -> items(this).<U>map(s::select).iterator());
    }

    default ISequence<T> where(IWhereFilter<? super T> f) {
        return Sequence.fromIterable(() -> items(this).filter(f::accept).iterator());
    }

    default void visitAll(IVisitor<? super T> v) {
        for (T t : this) {
            v.visit(t);
        }
    }

    @SuppressWarnings("unchecked")
    default <K> ISequence<T> sort(ISelector<? super T, K> toComparable, boolean ascending) {
        Comparator<T> c = Comparator.comparing(t -> (Comparable<Object>) toComparable.select(t),
                Comparator.nullsFirst(Comparator.naturalOrder()));
        Comparator<T> order = ascending ? c : c.reversed();
        return Sequence.fromIterable(() -> items(this).sorted(order).iterator());
    }

    default ISequence<T> skip(int n) {
        return Sequence.fromIterable(() -> items(this).skip(n).iterator());
    }

    default ISequence<T> union(ISequence<? extends T> other) {
        return Sequence.fromIterable(() -> Stream.concat(items(this), items(other).filter(e -> !contains(e))).iterator());
    }

    default ISequence<T> subtract(ISequence<? extends T> other) {
        return Sequence.fromIterable(() -> items(this).filter(e -> !other.contains(e)).iterator());
    }

    default ISequence<T> intersect(ISequence<? extends T> other) {
        return Sequence.fromIterable(() -> items(this).filter(other::contains).iterator());
    }

    default boolean containsSequence(ISequence<? extends T> other) {
        return items(other).allMatch(this::contains);
    }

    default boolean contains(Object o) {
        return items(this).anyMatch(e -> Objects.equals(e, o));
    }

    default T first() {
        Iterator<T> it = iterator();
        return it.hasNext() ? it.next() : null;
    }

    default T last() {
        T last = null;
        for (T t : this) {
            last = t;
        }
        return last;
    }

    default int count() {
        return (int) items(this).count();
    }

    default boolean isEmpty() {
        return !iterator().hasNext();
    }

    default boolean isNotEmpty() {
        return !isEmpty();
    }

    default T findFirst(IWhereFilter<? super T> f) {
        for (T t : this) {
            if (f.accept(t)) {
                return t;
            }
        }
        return null;
    }

    default IListSequence<T> toListSequence() {
        return ListSequence.fromList(items(this).collect(Collectors.toList()));
    }

    @SuppressWarnings("unchecked")
    default T[] toGenericArray(Class<T> runtimeClass) {
        return items(this).toArray(n -> (T[]) Array.newInstance(runtimeClass, n));
    }
}
