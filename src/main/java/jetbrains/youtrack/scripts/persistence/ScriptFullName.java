/*
 * Parses and formats a script's full name: a package and a script name joined by "/" or, in the
 * older form, by "->". The converted flag records which form applies. The string constructor sets
 * the flag from the delimiter it finds, and toString writes that same delimiter back. Equality and
 * hashCode cover the flag, the package and the name but not the version, which callers set
 * afterwards for lookups.
 */
package jetbrains.youtrack.scripts.persistence;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jetbrains.exodus.entitystore.Entity;

import org.apache.commons.lang.StringUtils;

public class ScriptFullName {
  /**
   * Greedy matching puts everything up to the last "/" in group 1 and the rest in group 2, so
   * "a/b/c" gives "a/b/" and "c".
   */
  private static final Pattern NEW_NAME_PATTERN = Pattern.compile("(.+/)+(.+)");
  private static final Pattern OLD_NAME_PATTERN = Pattern.compile("(.+->)+(.+)");
  private final boolean converted;
  private String myPkg;
  private String myName;
  private int myVersion;

  public ScriptFullName(final String pkg, final String name) {
    this(pkg, name, true);
  }

  public ScriptFullName(final String pkg, final String name, boolean converted) {
    this.setPkg(pkg);
    this.setName(name);
    this.converted = converted;
  }

  public ScriptFullName(String fullName) {
    Matcher matcher;
    int delimiterLength;
    if (fullName.contains("->")) {
      matcher = OLD_NAME_PATTERN.matcher(fullName);
      delimiterLength = 2;
      converted = false;
    } else {
      matcher = NEW_NAME_PATTERN.matcher(fullName);
      delimiterLength = 1;
      converted = true;
    }

    if (matcher.find()) {
      final String pkgPart = matcher.group(1);
      // Strips the trailing delimiter from group 1. For "a->b->c", group 1 is "a->b->", so a
      // delimiterLength of 2 leaves package "a->b" and name "c".
      this.setPkg(StringUtils.substring(pkgPart, 0, pkgPart.length() - delimiterLength));
      this.setName(matcher.group(2));
    } else {
      // A string with no delimiter, or with nothing after the last one, such as "abc" or "a/",
      // does not match.
      throw new IllegalArgumentException("Invalid full name format");
    }
  }

  public ScriptFullName(Entity entity) {
    this(entity, true);
  }

  /**
   * Reads the package from the name of the entity's linked workflow and the script name from the
   * entity's own name.
   */
  public ScriptFullName(Entity entity, boolean converted) {
    this(
      PrimitiveAssociationSemantics.get(AssociationSemantics.<Entity>getToOne(entity, "workflow"), "name", String.class, null),
      PrimitiveAssociationSemantics.get(entity, "name", String.class, null),
      converted
    );
  }

  @Override
  public String toString() {
    if (converted) {
      return getPkg() + "/" + getName();
    }
    return getPkg() + "->" + getName();
  }

  @Override
  public boolean equals(Object object) {
    if (object instanceof ScriptFullName) {
      ScriptFullName that = (ScriptFullName) object;
      return converted == that.converted && pkgEquals(this.getPkg(), that.getPkg()) && nameEquals(this.getName(), that.getName());
    } else {
      return false;
    }
  }

  @Override
  public int hashCode() {
    // The hash comes from toString, which encodes the flag (through the delimiter), the package
    // and the name, so it agrees with equals; the version is left out of both.
    return toString().hashCode();
  }

  public String getPkg() {
    return myPkg;
  }

  private void setPkg(String value) {
    myPkg = value;
  }

  public String getName() {
    return myName;
  }

  private void setName(String value) {
    myName = value;
  }

  public int getVersion() {
    return myVersion;
  }

  public void setVersion(final int value) {
    myVersion = value;
  }

  private static boolean nameEquals(Object a, Object b) {
    return a != null ? a.equals(b) : a == b;
  }

  private static boolean pkgEquals(Object a, Object b) {
    return a != null ? a.equals(b) : a == b;
  }
}
