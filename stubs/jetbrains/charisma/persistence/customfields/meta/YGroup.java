// Stand-in for the host server's API metadata: a user group; nothing reads its name.
package jetbrains.charisma.persistence.customfields.meta;

public class YGroup {
    public YGroup(String name) {
    }
}
