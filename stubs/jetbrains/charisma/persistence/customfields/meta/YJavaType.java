// Stand-in for the host server's API metadata: a primitive type backed by a Java class, hidden from workflows.
package jetbrains.charisma.persistence.customfields.meta;

public class YJavaType extends YPrimitiveType {
    public YJavaType(String name) {
        super(name);
    }
}
