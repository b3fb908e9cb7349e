// Stand-in for the host server's API metadata: a parameter of a method.
package jetbrains.charisma.persistence.customfields.meta;

public class YMethodParameter {
    private final String name;
    private String description;
    private boolean optional;
    private YTypeReference typeReference;

    public YMethodParameter(String name) {
        this.name = name;
    }

    YMethodParameter(YMethodParameter o) {
        this(o.name);
        description = o.description;
        optional = o.optional;
        typeReference = YTypeReference.copy(o.typeReference);
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean isOptional() {
        return optional;
    }

    public void setOptional(boolean optional) {
        this.optional = optional;
    }

    public YTypeReference getTypeReference() {
        return typeReference;
    }

    public void setTypeReference(YTypeReference typeReference) {
        this.typeReference = typeReference;
    }
}
