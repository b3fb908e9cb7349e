/*
 * Reads and writes one built-in scalar property of an entity for scripts, choosing the storage
 * path from the property's metadata type. PRIMITIVE values use plain property access. TEXT values
 * use blob-as-string access. get, has and getOldValue do no access check. set first looks up the
 * field in custom-field access control for the current control domain and rejects missing or
 * read-only fields. It then unwraps the script value, which must be Comparable or null. Any other
 * property type makes each of get, getOldValue and set throw IllegalArgumentException.
 */
package jetbrains.youtrack.scripts.wrappers;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.charisma.persistence.customfields.meta.YField;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.PersistentStoreTransaction;
import jetbrains.exodus.query.metadata.PropertyType;
import jetbrains.exodus.query.metadata.SimplePropertyMetaDataImpl;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.youtrack.api.workflow.wrappers.IterableWrapperFactory;
import jetbrains.youtrack.scripts.model.OperationMode;
import jetbrains.youtrack.scripts.ydata.ICustomFieldAccessControl;

public class PredefinedSimpleFieldValueResolver extends SimplePropertyValueResolver {

  /**
   * Metadata whose getType() picks the storage path in every accessor; it also supplies the
   * primitive type name handed to the superclass.
   */
  private SimplePropertyMetaDataImpl propertyMetaData;

  public PredefinedSimpleFieldValueResolver(IterableWrapperFactory iterableWrapperFactory, SimplePropertyMetaDataImpl propertyMetaData, String propertyName) {
    // propertyMetaData is dereferenced here before the field is assigned, so it must be non-null.
    super(iterableWrapperFactory, propertyName, propertyMetaData.getPrimitiveTypeName());
    this.propertyMetaData = propertyMetaData;
  }

  @Override
  public Object get(Entity source) {
    switch (propertyMetaData.getType()) {
      case PRIMITIVE:
        // Passing null as the default means an unset property reads as null.
        return PrimitiveAssociationSemantics.get(source, getPropertyName(), null);
      case TEXT:
        return PrimitiveAssociationSemantics.getBlobAsString(source, getPropertyName());
      default:
        throw new IllegalArgumentException(unsupportedPropertyMsg());
    }
  }

  @Override
  public Object getOldValue(TransientEntity source) {
    switch (propertyMetaData.getType()) {
      case PRIMITIVE:
        // PRIMITIVE old values are left to the superclass.
        return super.getOldValue(source);
      case TEXT:
        // The snapshot transaction comes from the change tracker of the current thread session.
        PersistentStoreTransaction snapshot = source.getStore().getThreadSession().getTransientChangesTracker().getSnapshot();
        // The blob is read from the persistent entity as seen in that snapshot, not from the
        // transient entity with its pending changes.
        return source.getPersistentEntity().getSnapshot(snapshot).getBlobString(getPropertyName());
      default:
        throw new IllegalArgumentException(unsupportedPropertyMsg());
    }
  }

  @Override
  public boolean has(Entity source) {
    // TEXT values are stored as blobs, as in get.
    return (propertyMetaData.getType() == PropertyType.TEXT ? PrimitiveAssociationSemantics.getBlobAsString(source, getPropertyName()) : PrimitiveAssociationSemantics.get(source, getPropertyName(), null)) != null;
  }

  @Override
  public boolean isAccessible(Entity source, Entity user, boolean write) {
    // No per-user check is made; writes are limited only by the read-only lookup in set.
    return true;
  }

  @Override
  public void set(final Entity source, Object target) {
    String entityType = source.getType();
    // The field is looked up by the entity's type and the current control domain, not by the
    // property metadata.
    final YField field = ((ICustomFieldAccessControl) ServiceLocator
        .getBean("customFieldsAccessControl"))
        .getYClazz(entityType, ((OperationMode) ServiceLocator.getBean("operationMode")).getCurrentControlDomain())
        .findField(getPropertyName());
    // A field unknown to access control counts as read-only, so such a property can never be set
    // here.
    if (field == null || field.isReadOnly()) {
      throw new UnsupportedOperationException(((Localizer) ServiceLocator
          .getBean("localizer"))
          .localizedMsg("PredefinedSimpleFieldValueResolver.Field_{0}_of_type_{1}_is_readonly", new Object[]{getPropertyName(), entityType})
      );
    }
    // Unwrapping comes before the type check so a wrapped script value is checked as its
    // underlying object.
    target = unwrap(target);
    // null passes this check and is stored as null.
    if (!(target instanceof Comparable) && target != null) {
      throw new IllegalArgumentException(((Localizer) ServiceLocator
          .getBean("localizer"))
          .localizedMsg("PredefinedSimpleFieldValueResolver.Value_should_be_of_type_Comparable", new Object[0])
      );
    }
    final Comparable comparable = (Comparable) target;

    switch (propertyMetaData.getType()) {
      case PRIMITIVE:
        PrimitiveAssociationSemantics.set(source, getPropertyName(), comparable);
        break;
      case TEXT:
        // TEXT needs a String; any other Comparable, such as an Integer, fails with
        // ClassCastException.
        PrimitiveAssociationSemantics.setBlobWithFixedNewlines(source, getPropertyName(), (String) comparable);
        break;
      default:
        throw new IllegalArgumentException(((Localizer) ServiceLocator
          .getBean("localizer"))
          .localizedMsg("PredefinedSimpleFieldValueResolver.Fields_of_type_{0}_not_supported", new Object[]{propertyMetaData.getType()})
        );
    }

  }

  /**
   * Builds the message used by get and getOldValue, passing BLOB and the actual property type as
   * its two arguments.
   */
  private String unsupportedPropertyMsg() {
    return ((Localizer) ServiceLocator
        .getBean("localizer"))
        .localizedMsg("PredefinedSimpleFieldValueResolver.Fields_of_type_{0}{1}", new Object[]{PropertyType.BLOB, propertyMetaData.getType()});
  }
}
