// Stand-in for the host server's collection runtime: decides whether an element is kept.
package jetbrains.mps.internal.collections.runtime;

public interface IWhereFilter<T> {
    boolean accept(T it);
}
