/*
 * Resolves a saved query reference by name among the saved queries returned for the current user.
 * A null reference, or no current user, gives null.
 */
package jetbrains.youtrack.scripts.wrappers;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.charisma.smartui.watchFolder.SavedQueryImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;

public class SavedQueryReferenceResolver implements EnumReferenceResolver<Entity> {
  @Override
  public String getTypeName() {
    return "SavedQuery";
  }

  @Override
  public Entity resolve(String reference) {
    if (reference == null) {
      return null;
    }

    Entity currentUser = ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get();
    if (EntityOperations.equals(currentUser, null)) {
      return null;
    }
    // Only an exact name match counts; when several saved queries share the name, the first in
    // query order is returned.
    Iterable<Entity> result = QueryOperations.query(SavedQueryImpl.getSavedQueries(currentUser), "SavedQuery",
        new PropertyEqual("name", reference));
    return QueryOperations.getFirst(result);
  }
}
