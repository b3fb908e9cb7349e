/*
 * Common base for member providers: a type name plus a description.
 */
package jetbrains.youtrack.scripts.ydata;

public interface AdditionalMembersProvider {
  String getTypeName();

  String getDescription();
}
