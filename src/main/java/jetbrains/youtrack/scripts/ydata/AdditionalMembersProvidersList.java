/*
 * Groups member providers with a list of YClazz class descriptions.
 */
package jetbrains.youtrack.scripts.ydata;

import java.util.List;

import jetbrains.charisma.persistence.customfields.meta.YClazz;

public interface AdditionalMembersProvidersList {
  List<AdditionalMembersProvider> providers();

  List<YClazz> yClasses();
}
