// Stand-in for the host scripting API: converts between script wrappers and raw values.
package jetbrains.youtrack.api.workflow.wrappers;

import jetbrains.exodus.entitystore.Entity;

public interface ValueResolver {
    Object unwrap(Object value);

    Object wrap(Object value);

    Object wrapEntity(Entity value);
}
