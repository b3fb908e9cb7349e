// Stand-in for the host server's API metadata: a primitive type and the normalizing of primitive type names.
package jetbrains.charisma.persistence.customfields.meta;

import java.util.Arrays;
import java.util.Collection;
import java.util.Map;

public class YPrimitiveType extends YType {
    private static final Collection<String> NAMES = Arrays.asList("void", "blob", "period", "string", "int", "long", "float", "boolean", "date");
    private static final Map<String, String> ALIASES = Map.of("integer", "int", "double", "float", "text", "string", "datetime", "date", "date and time", "date");

    public YPrimitiveType(String name) {
        super(name);
    }

    public static Collection<String> getPrimitiveTypes() {
        return NAMES;
    }

    public static String getPrimitiveTypeName(String typeName) {
        if (typeName == null) {
            throw new IllegalArgumentException("No primitive type name");
        }
        String name = typeName.substring(typeName.lastIndexOf('.') + 1).toLowerCase();
        return ALIASES.getOrDefault(name, name);
    }
}
