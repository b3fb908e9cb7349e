// Stand-in for the host security service (bean "permissions"): filters issues a user may see.
package jetbrains.youtrack.core.security;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import java.util.ArrayList;
import java.util.List;
import jetbrains.exodus.entitystore.Entity;

public class Permissions {
    public Iterable<Entity> excludeDraftsAndDeleted(Iterable<Entity> issues) {
        List<Entity> result = new ArrayList<Entity>();
        for (Entity issue : issues) {
            if (!PrimitiveAssociationSemantics.get(issue, "deleted", Boolean.class, false)
                    && AssociationSemantics.getToOne(issue, "draftOwner") == null) {
                result.add(issue);
            }
        }
        return result;
    }
}
