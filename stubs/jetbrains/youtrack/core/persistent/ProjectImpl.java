// Stand-in for the host legacy project class: project lookup by short name and project access checks.
package jetbrains.youtrack.core.persistent;

import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.core.security.Operation;
import jetbrains.youtrack.core.security.Permission;

public class ProjectImpl extends BasePersistentClassImpl {
    public static Entity findProject(String shortName) {
        if (shortName == null) {
            return null;
        }
        return QueryOperations.getFirst(QueryOperations.query(null, "Project", new PropertyEqual("shortName", shortName)));
    }

    public boolean isAccessible(Operation op, Entity user, Entity project) {
        Permission permission = op == Operation.LINK ? Permission.LINK_ISSUE : Permission.UPDATE_PROJECT;
        return DnqUtils.<UserImpl>getPersistentClassInstance(user, "User").hasPermission(permission, project, user);
    }
}
