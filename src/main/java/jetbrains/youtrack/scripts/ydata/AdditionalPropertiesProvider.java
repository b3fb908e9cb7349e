/*
 * Member provider whose contribution is a list of YField property descriptions.
 */
package jetbrains.youtrack.scripts.ydata;

import java.util.List;

import jetbrains.charisma.persistence.customfields.meta.YField;

public interface AdditionalPropertiesProvider extends AdditionalMembersProvider {
  List<YField> getProperties();
}
