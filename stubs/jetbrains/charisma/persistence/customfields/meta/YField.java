// Stand-in for the host server's API metadata: a field (property or link) of a class.
package jetbrains.charisma.persistence.customfields.meta;

public class YField extends YMember {
    private YTypeReference typeRef;
    private boolean readOnly;
    private String dbName;

    public YField(String name, String domain) {
        super(name, domain);
    }

    public YField(String name, String domain, String description, boolean ignoreInJs, boolean ignoreInXml) {
        super(name, domain);
        setDescription(description);
        setIgnoreInJs(ignoreInJs);
        setIgnoreInXml(ignoreInXml);
    }

    public YField(YField o, String domain) {
        super(o, domain);
        typeRef = o.typeRef;
        readOnly = o.readOnly;
        dbName = o.dbName;
    }

    public YTypeReference getTypeRef() {
        return typeRef;
    }

    public void setTypeRef(YTypeReference typeRef) {
        this.typeRef = typeRef;
    }

    public YType getType() {
        return typeRef == null ? null : typeRef.getType();
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public boolean getReadOnly() {
        return readOnly;
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    public void setDbName(String dbName) {
        this.dbName = dbName;
    }
}
