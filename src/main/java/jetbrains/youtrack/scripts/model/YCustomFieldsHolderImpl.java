/*
 * Returns link types and custom fields as arrays, fetching the customFieldsAccessControl bean from
 * the service locator on every call instead of keeping it, so each call goes through whichever
 * bean the context holds at that moment.
 */
package jetbrains.youtrack.scripts.model;

import java.util.HashMap;

import jetbrains.charisma.persistence.customfields.meta.YCustomField;
import jetbrains.charisma.persistence.customfields.meta.YLinkType;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.youtrack.scripts.wrappers.PersistentEntityWrapper;
import jetbrains.youtrack.scripts.ydata.CustomFieldsAccessControl;

/**
 * The link types, the default custom fields and a project's custom fields, read from the access control at each call.
 */
public class YCustomFieldsHolderImpl implements YCustomFieldsHolder {
  public YCustomFieldsHolderImpl() {
  }

  public YLinkType[] getLinks() {
    return getAccessControl().loadLinks().toArray(new YLinkType[0]);
  }

  public YCustomField[] get() {
    // The second argument is a new empty map on each call, so no map is shared between calls.
    return getAccessControl().loadProjectDefaults(new HashMap()).getFields().toArray(new YCustomField[0]);
  }

  public YCustomField[] get(PersistentEntityWrapper project) {
    // project must not be null, since its entity is read before the access control is asked.
    return getAccessControl().loadProject(project.getEntity(), new HashMap()).getFields().toArray(new YCustomField[0]);
  }

  private CustomFieldsAccessControl getAccessControl() {
    // A bean of another type under that name fails here with a ClassCastException.
    return (CustomFieldsAccessControl) ServiceLocator.getBean("customFieldsAccessControl");
  }
}
