// Stand-in for the host scripting API: makes the mutable script view of a multi-valued property.
package jetbrains.youtrack.api.workflow.wrappers;

import jetbrains.exodus.entitystore.Entity;

public interface IterableWrapperFactory {
    WorkflowSequence getMutableIterableWrapper(Entity self, PropertyValueResolver valueResolver, Iterable iter);
}
