// Stand-in for the host server's API metadata: an element of an enumeration, backed by a Kotlin property.
package jetbrains.charisma.persistence.customfields.meta;

public class YEnumElement extends YField {
    private final Object ktBackingElement;
    private final Object ktReceiver;

    public YEnumElement(String name, Object ktBackingElement, Object ktReceiver) {
        super(name, "WORKFLOW");
        this.ktBackingElement = ktBackingElement;
        this.ktReceiver = ktReceiver;
    }

    public YEnumElement(YEnumElement o, String domain) {
        super(o, domain);
        ktBackingElement = o.ktBackingElement;
        ktReceiver = o.ktReceiver;
    }

    public Object getKtBackingElement() {
        return ktBackingElement;
    }

    public Object getKtReceiver() {
        return ktReceiver;
    }
}
