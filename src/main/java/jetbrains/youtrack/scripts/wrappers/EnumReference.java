package jetbrains.youtrack.scripts.wrappers;

/**
 * A value given by a script by its name: a bundle value, user, project, group, tag, issue or saved query.
 */
public class EnumReference {
  private String value;

  public EnumReference(String value) {
    this.value = value;
  }

  public String getValue() {
    return value;
  }

  @Override
  public String toString() {
    return value;
  }
}
