/*
 * Resolves a user reference string through UserImpl.findUser; a null reference returns null
 * without any lookup.
 */
package jetbrains.youtrack.scripts.wrappers;

import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.exodus.entitystore.Entity;

public class UserReferenceResolver implements EnumReferenceResolver<Entity> {
  @Override
  public String getTypeName() {
    return "User";
  }

  @Override
  public Entity resolve(String reference) {
    if (reference == null) {
      return null;
    }
    return UserImpl.findUser(reference);
  }
}
