// Stand-in for the host server's API metadata: the kinds of script-callable methods.
package jetbrains.charisma.persistence.customfields.meta;

public enum MethodType {
    INSTANCE, STATIC, CONSTRUCTOR;

    public String description() {
        return name().toLowerCase();
    }
}
