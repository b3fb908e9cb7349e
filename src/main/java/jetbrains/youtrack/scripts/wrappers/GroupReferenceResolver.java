/*
 * Resolves a user group from its reference string through UserGroupImpl.findUserGroup; a null
 * reference returns null without a lookup.
 */
package jetbrains.youtrack.scripts.wrappers;

import jetbrains.charisma.persistence.security.UserGroupImpl;
import jetbrains.exodus.entitystore.Entity;

public class GroupReferenceResolver implements EnumReferenceResolver<Entity> {
  @Override
  public String getTypeName() {
    return "UserGroup";
  }

  @Override
  public Entity resolve(String enumReference) {
    if (enumReference == null) return null;
    return UserGroupImpl.findUserGroup(enumReference);
  }
}
