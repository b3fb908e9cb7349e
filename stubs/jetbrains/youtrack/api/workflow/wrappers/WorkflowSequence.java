// Stand-in for the host scripting API: a read-only sequence seen by scripts.
package jetbrains.youtrack.api.workflow.wrappers;

public interface WorkflowSequence extends Iterable<Object> {
    Object first();

    Object last();

    boolean isEmpty();

    boolean isNotEmpty();

    int size();

    Object get(int index);

    boolean contains(Object value);
}
