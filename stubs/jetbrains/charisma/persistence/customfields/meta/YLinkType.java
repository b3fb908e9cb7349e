// Stand-in for the host server's API metadata: an issue link type with its direction names.
package jetbrains.charisma.persistence.customfields.meta;

public class YLinkType {
    private final String name;
    private final String sourceToTarget;
    private final String targetToSource;

    public YLinkType(String name, String sourceToTarget, String targetToSource, String localizedSourceToTarget, String localizedTargetToSource) {
        this.name = name;
        this.sourceToTarget = sourceToTarget;
        this.targetToSource = targetToSource;
    }

    public String getName() {
        return name;
    }

    public String getSourceToTarget() {
        return sourceToTarget;
    }

    public String getTargetToSource() {
        return targetToSource;
    }
}
