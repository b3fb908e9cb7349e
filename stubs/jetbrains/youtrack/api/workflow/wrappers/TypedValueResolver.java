// Stand-in for the host scripting API: a value resolver that knows its value type.
package jetbrains.youtrack.api.workflow.wrappers;

public interface TypedValueResolver extends ValueResolver {
    Class getType();
}
