/*
 * Resolves a tag name to an IssueTag entity as seen by the current user. With no current user it
 * returns null. The star name maps to that user's star through StarService. Any other name returns
 * the first tag with that name among the tags visible to the user, or null if there is none.
 */
package jetbrains.youtrack.scripts.wrappers;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.charisma.smartui.persistent.IssueTagImpl;
import jetbrains.charisma.smartui.watchFolder.StarService;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;

public class IssueTagReferenceResolver implements EnumReferenceResolver<Entity> {
  @Override
  public String getTypeName() {
    return "IssueTag";
  }

  @Override
  public Entity resolve(String enumReference) {
    if (enumReference == null) return null;

    Entity user = ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get();
    if (EntityOperations.equals(user, null)) return null;

    final StarService starService = (StarService) ServiceLocator.getBean("starService");
    // The reference is non-null here, so this comparison is a plain equals against the star name.
    if (equalsNullSafe(enumReference, starService.getStarName()))
      return starService.findStar(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get());
    // getFirst yields null when no visible tag carries that name.
    return QueryOperations.getFirst(IssueTagImpl.getAllVisibleTagsUnsorted(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get(), QueryOperations.query(null, "IssueTag", new PropertyEqual("name", enumReference))));
  }

  private static boolean equalsNullSafe(Object a, Object b) {
    return a != null ? a.equals(b) : a == b;
  }
}
