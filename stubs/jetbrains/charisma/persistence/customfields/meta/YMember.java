// Stand-in for the host server's API metadata: a member of a class, visible in one access-control domain.
package jetbrains.charisma.persistence.customfields.meta;

public abstract class YMember extends YElement {
    private String domain;

    protected YMember(String name, String domain) {
        super(name);
        this.domain = domain;
    }

    protected YMember(YMember o, String domain) {
        this(o.getName(), domain);
        copyFrom(o);
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }
}
