// Stand-in for the host server's API metadata: name, description, visibility flags and since of a described element.
package jetbrains.charisma.persistence.customfields.meta;

public abstract class YElement {
    private final String name;
    private String description;
    private String since;
    private boolean ignoreInJs;
    private boolean ignoreInXml;

    protected YElement(String name) {
        this.name = name;
    }

    protected void copyFrom(YElement o) {
        description = o.description;
        since = o.since;
        ignoreInJs = o.ignoreInJs;
        ignoreInXml = o.ignoreInXml;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getSince() {
        return since;
    }

    public void setSince(String since) {
        this.since = since;
    }

    public boolean isIgnoreInJs() {
        return ignoreInJs;
    }

    public void setIgnoreInJs(boolean ignoreInJs) {
        this.ignoreInJs = ignoreInJs;
    }

    public boolean isIgnoreInXml() {
        return ignoreInXml;
    }

    public void setIgnoreInXml(boolean ignoreInXml) {
        this.ignoreInXml = ignoreInXml;
    }
}
