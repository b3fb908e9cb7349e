// Stand-in for the host server's API metadata: how many values a field or result holds.
package jetbrains.charisma.persistence.customfields.meta;

import java.util.HashMap;
import java.util.Map;

public enum YCardinality {
    _0_1, _1, _0_N, _1_N;

    public static final Map<String, YCardinality> CONSTS = new HashMap<>();

    static {
        for (YCardinality c : values()) {
            CONSTS.put(c.name().replace('N', 'n'), c);
        }
    }
}
