// Stand-in for the host security model: operations checked on projects, issues and workflows.
package jetbrains.youtrack.core.security;

public enum Operation {
    UPDATE,
    LINK
}
