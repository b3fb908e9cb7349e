/*
 * Holds a list of PackageAccessController instances exactly as injected; getControllers returns
 * null until setControllers has been called.
 */
package jetbrains.youtrack.scripts.persistence;

import java.util.List;

public class PackageAccessControllers {
  private List<PackageAccessController> myControllers;

  public PackageAccessControllers() {
  }

  public List<PackageAccessController> getControllers() {
    return myControllers;
  }

  public void setControllers(List<PackageAccessController> value) {
    myControllers = value;
  }
}
