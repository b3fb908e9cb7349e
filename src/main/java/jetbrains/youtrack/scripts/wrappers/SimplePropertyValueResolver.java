/*
 * Describes one primitive property of an entity to the workflow wrappers: its name, its type name,
 * its value as it stood before the current transaction and whether the transaction changed it. For
 * a primitive, the link queries of the resolver contract always answer null, and the Java type is
 * always Comparable.
 */
package jetbrains.youtrack.scripts.wrappers;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.exodus.database.TransientEntity;
import jetbrains.youtrack.api.workflow.wrappers.IterableWrapperFactory;
import jetbrains.youtrack.api.workflow.wrappers.PropertyValueResolver;
import jetbrains.youtrack.api.workflow.wrappers.TypedValueResolver;

/**
 * Base of the resolvers of one primitive property, stored under getPropertyName().
 */
public abstract class SimplePropertyValueResolver extends ValueResolverImpl implements PropertyValueResolver, TypedValueResolver {
  private String propertyName;
  /**
   * Returned unchanged by getTypeName; it is the only place that tells primitive types apart.
   */
  private String primitiveTypeName;

  public SimplePropertyValueResolver(IterableWrapperFactory iterableWrapperFactory, String propertyName, String primitiveTypeName) {
    super(iterableWrapperFactory);
    this.propertyName = propertyName;
    this.primitiveTypeName = primitiveTypeName;
  }

  public String getPropertyName() {
    return propertyName;
  }

  /**
   * The raw stored value as it was before the current transaction.
   */
  public Object getOldValue(TransientEntity source) {
    // Reads the snapshot kept by the change tracker of the thread's current session, so it depends
    // on a session being open on this thread; the null default returns the raw stored value.
    return PrimitiveAssociationSemantics.get(source.getStore().getThreadSession().getTransientChangesTracker().getSnapshotEntity(source), propertyName, null);
  }

  public boolean isChanged(TransientEntity source) {
    return EntityOperations.hasChanges(source, propertyName);
  }

  /**
   * A primitive property has no links, so both the added and the removed links are null.
   */
  public Object getAddedLinks(TransientEntity source) {
    return null;
  }

  public Object getRemovedLinks(TransientEntity source) {
    return null;
  }

  public Class getType() {
    // Every primitive reports Comparable here, whatever its stored type.
    return Comparable.class;
  }

  public String getTypeName() {
    return primitiveTypeName;
  }

  public boolean isPrimitive() {
    return true;
  }

  public boolean isMultiple() {
    return false;
  }
}
