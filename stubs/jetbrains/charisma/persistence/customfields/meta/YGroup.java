// Stand-in for the host server's API metadata: a user group, by name.
package jetbrains.charisma.persistence.customfields.meta;

public class YGroup {
    private final String name;

    public YGroup(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
