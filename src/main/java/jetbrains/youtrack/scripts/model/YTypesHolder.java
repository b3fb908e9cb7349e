/*
 * Gives scripts the YTypes visible under one access control domain, by name or as an array. The
 * first call to either method loads the list from the customFieldsAccessControl bean and indexes
 * it by name; later calls reuse that map for the life of this holder, so types added afterwards
 * are not seen. AbstractScriptRunner creates one per run and binds it as yTypes.
 */
package jetbrains.youtrack.scripts.model;

import java.util.HashMap;
import java.util.Map;

import jetbrains.charisma.customfields.accessControl.AccessControlDomain;
import jetbrains.charisma.persistence.customfields.meta.YType;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.youtrack.scripts.ydata.ICustomFieldAccessControl;

public class YTypesHolder {
  /**
   * Null until init runs; after that it is never reloaded.
   */
  private Map<String, YType> yTypes;
  private final AccessControlDomain acd;

  public YTypesHolder(AccessControlDomain acd) {
    this.acd = acd;
  }

  public YType getByName(String name) {
    init();
    return MapSequence.fromMap(yTypes).get(name);
  }

  public YType[] get() {
    init();
    // The array follows HashMap order, which is unspecified, so callers must not rely on the
    // position of a type.
    return Sequence.fromIterable(MapSequence.fromMap(yTypes).values()).toGenericArray(YType.class);
  }

  private void init() {
    if (yTypes == null) {
      yTypes = MapSequence.fromMap(new HashMap<String, YType>());
      ListSequence.fromList(((ICustomFieldAccessControl) ServiceLocator.getBean("customFieldsAccessControl")).getYTypes(acd, false)).visitAll(new IVisitor<YType>() {
        public void visit(YType it) {
          // If two types share a name, the one visited later replaces the earlier one.
          MapSequence.fromMap(yTypes).put(it.getName(), it);
        }
      });
    }
  }
}
