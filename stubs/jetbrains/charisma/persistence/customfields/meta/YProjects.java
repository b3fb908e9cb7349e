// Stand-in for the host server's API metadata: bundles, types, projects, project defaults and groups together.
package jetbrains.charisma.persistence.customfields.meta;

import java.util.List;

public class YProjects {
    private final List<YBundle> bundles;
    private final List<YType> types;
    private final List<YProject> projects;
    private final YProject projectDefaults;
    private final List<YGroup> groups;

    public YProjects(List<YBundle> bundles, List<YType> types, List<YProject> projects, YProject projectDefaults, List<YGroup> groups) {
        this.bundles = bundles;
        this.types = types;
        this.projects = projects;
        this.projectDefaults = projectDefaults;
        this.groups = groups;
    }

    public List<YBundle> getBundles() {
        return bundles;
    }

    public List<YType> getTypes() {
        return types;
    }

    public List<YProject> getProjects() {
        return projects;
    }

    public YProject getProjectDefaults() {
        return projectDefaults;
    }

    public List<YGroup> getGroups() {
        return groups;
    }
}
