// Stand-in for the host server's API metadata: a class with its members and supertype, and member lookup.
package jetbrains.charisma.persistence.customfields.meta;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class YClazz extends YType {
    private List<YMember> members = new ArrayList<>();
    private YClazz superClass;

    public YClazz(String name) {
        super(name);
    }

    public List<YMember> getMembers() {
        return members;
    }

    public void setMembers(List<YMember> members) {
        this.members = members;
    }

    public void addMember(YMember member) {
        members.add(member);
    }

    public YClazz getSuperClass() {
        return superClass;
    }

    public void setSuperClass(YClazz superClass) {
        this.superClass = superClass;
    }

    public List<YClazz> getSuperClazzes() {
        List<YClazz> result = new ArrayList<>();
        for (YClazz c = superClass; c != null; c = c.superClass) {
            result.add(c);
        }
        return result;
    }

    public YField findField(String name) {
        for (YClazz c = this; c != null; c = c.superClass) {
            for (YMember m : c.members) {
                if (m instanceof YField && name.equals(m.getName())) {
                    return (YField) m;
                }
            }
        }
        return null;
    }

    public YMethod findMethod(String name, int paramsCount, MethodType type) {
        for (YMethod m : findMethods(name, type)) {
            if (m.getParameters().size() == paramsCount) {
                return m;
            }
        }
        return null;
    }

    public List<YMethod> findMethods(String name, MethodType type) {
        List<YMethod> result = new ArrayList<>();
        for (YClazz c = this; c != null; c = c.superClass) {
            for (YMember m : c.members) {
                if (m instanceof YMethod && name.equals(m.getName()) && ((YMethod) m).getMethodType() == type) {
                    result.add((YMethod) m);
                }
            }
        }
        return result;
    }

    public void lock() {
        members = Arrays.asList(members.toArray(new YMember[0]));
    }

    public YClazz xmlSerializableCopy() {
        YClazz copy = this instanceof YEnum ? new YEnum(getName()) : new YClazz(getName());
        copy.copyFrom(this);
        copy.superClass = superClass == null ? null : superClass.xmlSerializableCopy();
        for (YMember m : members) {
            if (!m.isIgnoreInXml()) {
                copy.members.add(m);
            }
        }
        return copy;
    }
}
