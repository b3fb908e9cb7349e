/*
 * Maps a string reference to a typed object of the type named by getTypeName.
 */
package jetbrains.youtrack.scripts.wrappers;

public interface EnumReferenceResolver<T> {
  String getTypeName();

  T resolve(String enumReference);
}
