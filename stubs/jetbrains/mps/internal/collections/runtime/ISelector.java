// Stand-in for the host server's collection runtime: maps an element to a value.
package jetbrains.mps.internal.collections.runtime;

public interface ISelector<T, U> {
    U select(T it);
}
