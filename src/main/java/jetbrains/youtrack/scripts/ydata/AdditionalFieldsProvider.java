/*
 * Supplies extra custom fields and bundles beyond the built-in ones, either as defaults or for a
 * given project, with bundles returned as maps keyed by string.
 */
package jetbrains.youtrack.scripts.ydata;

import java.util.List;
import java.util.Map;

import jetbrains.charisma.persistence.customfields.meta.YBundle;
import jetbrains.charisma.persistence.customfields.meta.YCustomField;
import jetbrains.exodus.entitystore.Entity;

public interface AdditionalFieldsProvider {

  List<YCustomField> getAdditionalDefaultCustomFields();

  List<YCustomField> getAdditionalCustomFields(Entity project);

  List<YCustomField> getAdditionalCustomFieldsNoBundles(Entity project);

  Map<String, YBundle> getAdditionalDefaultBundles();

  Map<String, YBundle> getAdditionalBundles(Entity project);

}
