/*
 * Member provider whose contribution is a list of YMethod descriptions.
 */
package jetbrains.youtrack.scripts.ydata;

import java.util.List;

import jetbrains.charisma.persistence.customfields.meta.YMethod;

public interface AdditionalMethodsProvider extends AdditionalMembersProvider {
  List<YMethod> getMethods();
}
