// Stand-in for the host server's API metadata: a reference to a type by name, resolved later, with a cardinality.
package jetbrains.charisma.persistence.customfields.meta;

public class YTypeReference {
    private final String typeName;
    private YType type;
    private YCardinality cardinality;

    public YTypeReference(String typeName) {
        this.typeName = typeName;
    }

    public YTypeReference(YType type, YCardinality cardinality) {
        this(type.getName());
        this.type = type;
        this.cardinality = cardinality;
    }

    static YTypeReference copy(YTypeReference o) {
        if (o == null) {
            return null;
        }
        YTypeReference r = new YTypeReference(o.typeName);
        r.type = o.type;
        r.cardinality = o.cardinality;
        return r;
    }

    public String getTypeName() {
        return typeName;
    }

    public YType getType() {
        return type;
    }

    public void setType(YType type) {
        this.type = type;
    }

    public YCardinality getCardinality() {
        return cardinality;
    }

    public void setCardinality(YCardinality cardinality) {
        this.cardinality = cardinality;
    }
}
