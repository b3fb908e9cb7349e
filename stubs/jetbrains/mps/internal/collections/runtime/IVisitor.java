// Stand-in for the host server's collection runtime: called once per element.
package jetbrains.mps.internal.collections.runtime;

public interface IVisitor<T> {
    void visit(T it);
}
