// Stand-in for the host server's API metadata: the custom fields and link types of a project.
package jetbrains.charisma.persistence.customfields.meta;

import java.util.List;

public class YProject {
    private final String name;
    private final List<YCustomField> fields;
    private final List<YLinkType> links;

    public YProject(String name, List<YCustomField> fields, List<YLinkType> links) {
        this.name = name;
        this.fields = fields;
        this.links = links;
    }

    public String getName() {
        return name;
    }

    public List<YCustomField> getFields() {
        return fields;
    }

    public List<YLinkType> getLinks() {
        return links;
    }
}
