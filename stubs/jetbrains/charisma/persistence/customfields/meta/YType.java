// Stand-in for the host server's API metadata: a named type.
package jetbrains.charisma.persistence.customfields.meta;

public class YType extends YElement {
    public YType(String name) {
        super(name);
    }
}
