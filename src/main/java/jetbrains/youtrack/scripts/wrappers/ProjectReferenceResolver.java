/*
 * Resolves a project reference string to a Project entity, first through ProjectImpl.findProject
 * and then by exact name; a null reference gives null.
 */
package jetbrains.youtrack.scripts.wrappers;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.youtrack.core.persistent.ProjectImpl;

public class ProjectReferenceResolver implements EnumReferenceResolver<Entity> {
  @Override
  public String getTypeName() {
    return "Project";
  }

  @Override
  public Entity resolve(String reference) {
    if (reference == null) {
      return null;
    }
    Entity project = ProjectImpl.findProject(reference);
    // When the first lookup finds nothing, the first Project whose name equals the reference is
    // returned, or null if there is none.
    if (EntityOperations.equals(project, null)) {
      return QueryOperations.getFirst(QueryOperations.query(null, "Project", new PropertyEqual("name", reference)));
    }
    return project;
  }
}
