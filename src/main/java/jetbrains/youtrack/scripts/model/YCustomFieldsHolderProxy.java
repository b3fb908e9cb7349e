/*
 * Implements the holder interface with no state of its own, so an instance can be placed in a
 * script scope ahead of time; AbstractScriptRunner binds one as $$fieldsAndLinksMeta.
 */
package jetbrains.youtrack.scripts.model;

import jetbrains.charisma.persistence.customfields.meta.YCustomField;
import jetbrains.charisma.persistence.customfields.meta.YLinkType;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.youtrack.scripts.wrappers.PersistentEntityWrapper;

/*
 * Delegates every call to the "yCustomFieldsHolder" bean looked up at call time.
 */
public class YCustomFieldsHolderProxy implements YCustomFieldsHolder {
  public YCustomFieldsHolderProxy() {
  }

  @Override
  public YLinkType[] getLinks() {
    // Because the bean is fetched on every call, the answer always comes from whatever bean the
    // locator holds at that moment, not from one captured at construction.
    return ((YCustomFieldsHolder) ServiceLocator.getBean("yCustomFieldsHolder")).getLinks();
  }

  @Override
  public YCustomField[] get() {
    return ((YCustomFieldsHolder) ServiceLocator.getBean("yCustomFieldsHolder")).get();
  }

  @Override
  public YCustomField[] get(PersistentEntityWrapper project) {
    return ((YCustomFieldsHolder) ServiceLocator.getBean("yCustomFieldsHolder")).get(project);
  }
}
