// Stand-in for the host scripting API: marker of script-facing entity wrappers.
package jetbrains.youtrack.api.workflow.wrappers;

public interface EntityWrapper {
}
