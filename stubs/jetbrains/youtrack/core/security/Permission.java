// Stand-in for the host security model: permissions granted to users, by name.
package jetbrains.youtrack.core.security;

public enum Permission {
    READ_ISSUE,
    UPDATE_ISSUE,
    CREATE_ISSUE,
    LINK_ISSUE,
    UPDATE_PROJECT,
    ADMIN_READ_APP,
    ADMIN_UPDATE_APP
}
