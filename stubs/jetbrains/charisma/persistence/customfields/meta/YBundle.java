// Stand-in for the host server's API metadata: a value bundle of custom fields.
package jetbrains.charisma.persistence.customfields.meta;

import java.util.List;

public class YBundle {
    private final String name;
    private List<String> values;

    public YBundle(String name, String url) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public List<String> getValues() {
        return values;
    }

    public void setValues(List<String> values) {
        this.values = values;
    }
}
