// Stand-in for the host server's API metadata: an issue link type with its direction names.
package jetbrains.charisma.persistence.customfields.meta;

public class YLinkType {
    private final String name;
    private final String sourceToTarget;
    private final String targetToSource;
    private final String localizedSourceToTarget;
    private final String localizedTargetToSource;

    public YLinkType(String name, String sourceToTarget, String targetToSource, String localizedSourceToTarget, String localizedTargetToSource) {
        this.name = name;
        this.sourceToTarget = sourceToTarget;
        this.targetToSource = targetToSource;
        this.localizedSourceToTarget = localizedSourceToTarget;
        this.localizedTargetToSource = localizedTargetToSource;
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

    public String getLocalizedSourceToTarget() {
        return localizedSourceToTarget;
    }

    public String getLocalizedTargetToSource() {
        return localizedTargetToSource;
    }
}
