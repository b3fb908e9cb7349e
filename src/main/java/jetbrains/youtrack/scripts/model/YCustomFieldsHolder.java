/*
 * Supplies custom field and link type metadata: all link types, all custom fields, or the fields
 * of one project wrapper.
 */
package jetbrains.youtrack.scripts.model;

import jetbrains.charisma.persistence.customfields.meta.YCustomField;
import jetbrains.charisma.persistence.customfields.meta.YLinkType;
import jetbrains.youtrack.scripts.wrappers.PersistentEntityWrapper;

public interface YCustomFieldsHolder {
  YLinkType[] getLinks();

  YCustomField[] get();

  YCustomField[] get(PersistentEntityWrapper project);
}
