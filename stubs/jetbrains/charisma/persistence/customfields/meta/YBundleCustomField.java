// Stand-in for the host server's API metadata: a custom field whose values come from a bundle.
package jetbrains.charisma.persistence.customfields.meta;

public class YBundleCustomField extends YCustomField {
    private final YBundle bundle;

    public YBundleCustomField(String name, String localizedName, YBundle bundle, String domain, String id) {
        super(name, localizedName, domain, id);
        this.bundle = bundle;
    }

    public YBundle getBundle() {
        return bundle;
    }
}
