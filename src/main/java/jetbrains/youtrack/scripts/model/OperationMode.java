/*
 * Keeps one access control domain per thread, so each thread reads back only what it set itself;
 * get returns null before set or after remove.
 */
package jetbrains.youtrack.scripts.model;

import jetbrains.charisma.customfields.accessControl.AccessControlDomain;

public class OperationMode {
  private ThreadLocal<AccessControlDomain> acd = new ThreadLocal<AccessControlDomain>();

  public OperationMode() {
  }

  public AccessControlDomain getCurrentControlDomain() {
    return acd.get();
  }

  public void setCurrentControlDomain(AccessControlDomain acd) {
    this.acd.set(acd);
  }

  public void removeCurrentControlDomain() {
    acd.remove();
  }
}
