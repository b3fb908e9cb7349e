/*
 * Resolves an issue from its reference string through IssueImpl.fromId; a null reference returns
 * null without a lookup.
 */
package jetbrains.youtrack.scripts.wrappers;

import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.entitystore.Entity;

public class IssueReferenceResolver implements EnumReferenceResolver<Entity> {
  @Override
  public String getTypeName() {
    return "Issue";
  }

  @Override
  public Entity resolve(String enumReference) {
    if (enumReference == null) return null;
    return IssueImpl.fromId(enumReference);
  }
}
