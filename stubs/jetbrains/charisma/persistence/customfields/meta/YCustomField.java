// Stand-in for the host server's API metadata: a custom field of issues.
package jetbrains.charisma.persistence.customfields.meta;

public class YCustomField extends YField {
    private final String localizedName;

    public YCustomField(String name, String localizedName, String domain, String id) {
        super(name, domain);
        this.localizedName = localizedName;
    }

    public String getLocalizedName() {
        return localizedName;
    }
}
