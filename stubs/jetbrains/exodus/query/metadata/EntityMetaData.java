// Stand-in for the host server's model metadata: one entity type with its supertype, properties and association ends.
package jetbrains.exodus.query.metadata;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class EntityMetaData {
    private final String type;
    private String superType;
    private final Set<String> requiredProperties = new HashSet<>();
    private final Map<String, SimplePropertyMetaDataImpl> properties = new HashMap<>();
    private final Map<String, AssociationEndMetaData> ends = new LinkedHashMap<>();

    public EntityMetaData(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    public String getSuperType() {
        return superType;
    }

    public void setSuperType(String superType) {
        this.superType = superType;
    }

    public Object getInitializer() {
        return DnqUtils.getPersistentClassInstance(null, type);
    }

    public Set<String> getRequiredProperties() {
        return requiredProperties;
    }

    public Map<String, SimplePropertyMetaDataImpl> getProperties() {
        return properties;
    }

    public Map<String, AssociationEndMetaData> getEnds() {
        return ends;
    }

    public SimplePropertyMetaDataImpl getPropertyMetaData(String name) {
        return properties.get(name);
    }

    public AssociationEndMetaData getAssociationEndMetaData(String name) {
        return ends.get(name);
    }
}
