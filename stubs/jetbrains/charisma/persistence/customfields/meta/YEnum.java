// Stand-in for the host server's API metadata: an enumeration class whose fields are its elements.
package jetbrains.charisma.persistence.customfields.meta;

public class YEnum extends YClazz {
    public YEnum(String name) {
        super(name);
    }
}
