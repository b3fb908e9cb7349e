// Stand-in for the host server's legacy issue class: lookup by id, creation, reporting and access checks.
package jetbrains.charisma.persistent;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import com.jetbrains.teamsys.dnq.database.EntityOperations;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.And;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.core.persistent.ProjectImpl;
import jetbrains.youtrack.core.security.Operation;

public class IssueImpl extends BasePersistentClassImpl {
    public static Entity fromId(String issueId) {
        int dash = issueId.lastIndexOf('-');
        Entity project = dash > 0 ? ProjectImpl.findProject(issueId.substring(0, dash)) : null;
        if (project == null || !issueId.substring(dash + 1).matches("\\d+")) {
            return null;
        }
        Long number = Long.valueOf(issueId.substring(dash + 1));
        return QueryOperations.getFirst(QueryOperations.query(null, "Issue", new And(new LinkEqual("project", project), new PropertyEqual("numberInProject", number))));
    }

    public static Entity constructor(Entity reporter, Entity project) {
        Entity issue = new IssueImpl()._constructor("Issue");
        DirectedAssociationSemantics.setToOne(issue, "project", project);
        DirectedAssociationSemantics.setToOne(issue, "reporter", reporter);
        return issue;
    }

    public boolean becomesReported(Entity issue) {
        return AssociationSemantics.getToOne(issue, "draftOwner") == null
            && (EntityOperations.isNew(issue) || EntityOperations.hasChanges((TransientEntity) issue, "draftOwner"));
    }

    public boolean isAccessible(Operation operation, Entity user, Entity issue) {
        Entity project = AssociationSemantics.getToOne(issue, "project");
        return DnqUtils.<ProjectImpl>getPersistentClassInstance(project, "Project").isAccessible(operation, user, project);
    }
}
