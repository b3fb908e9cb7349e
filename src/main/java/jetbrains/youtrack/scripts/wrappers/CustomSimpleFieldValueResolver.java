/*
 * Reads and writes a primitive-typed custom field of an issue for scripts, handing storage and
 * checks to the field's prototype. The parent resolver is set up with the prototype's id as the
 * property name and a primitive type name derived from the field type, while get, has and set go
 * straight to the prototype's value methods. Old values of time-tracking period fields are turned
 * into periods through the time tracking provider.
 */
package jetbrains.youtrack.scripts.wrappers;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.charisma.persistence.customfields.AbstractCustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.ProjectCustomFieldImpl;
import jetbrains.charisma.persistence.customfields.meta.YPrimitiveType;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.timeTracking.TimeTrackingProvider;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internationalization.runtime.LocalizationObject;
import jetbrains.mps.webr.runtime.templateComponent.LocalizedLogicException;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.api.workflow.wrappers.IterableWrapperFactory;
import jetbrains.youtrack.core.security.Permission;

public class CustomSimpleFieldValueResolver extends SimplePropertyValueResolver {
  private Entity prototype;

  public CustomSimpleFieldValueResolver(IterableWrapperFactory iterableWrapperFactory, Entity prototype) {
    // The prototype's type is resolved once, here, so the property name and type passed up stay
    // fixed for the resolver's lifetime.
    super(iterableWrapperFactory, DnqUtils.<AbstractCustomFieldPrototypeImpl>getPersistentClassInstance(prototype, "AbstractCustomFieldPrototype").getId(prototype), YPrimitiveType.getPrimitiveTypeName((DnqUtils.<AbstractCustomFieldPrototypeImpl>getPersistentClassInstance(prototype, "AbstractCustomFieldPrototype").getType(prototype).getName())));
    this.prototype = prototype;
  }

  public Object get(Entity entity) {
    // The value comes from the prototype rather than from the parent's property read, and is then
    // wrapped for scripts.
    Object value = DnqUtils.<CustomFieldPrototypeImpl>getPersistentClassInstance(prototype, "CustomFieldPrototype").getValue(DnqUtils.cast(entity, "Issue"), prototype);
    return wrap(value);
  }
  @Override
  public Object getOldValue(TransientEntity entity) {
    // The parent supplies the stored old value. For period fields, a non-null value is taken as an
    // Integer and converted; a null old value is returned as null.
    Object oldValue = super.getOldValue(entity);
    if (((TimeTrackingProvider) ServiceLocator.getBean("timeTrackingProvider")).isPeriodField(prototype) && oldValue != null) {
      return ((TimeTrackingProvider) ServiceLocator.getBean("timeTrackingProvider")).getPeriod(((Integer) oldValue));
    }
    return oldValue;
  }
  @Override
  public boolean has(Entity entity) {
    // Checks the same prototype read that get uses, without wrapping.
    return DnqUtils.<CustomFieldPrototypeImpl>getPersistentClassInstance(prototype, "CustomFieldPrototype").getValue(DnqUtils.cast(entity, "Issue"), prototype) != null;
  }
  @Override
  public boolean isAccessible(Entity entity, Entity user, boolean write) {
    Entity issue = DnqUtils.cast(entity, "Issue");
    return DnqUtils.<UserImpl>getPersistentClassInstance(user, "User").hasPermission(Enum.valueOf(Permission.class, (write ? PrimitiveAssociationSemantics.<String>get(prototype, "writePermissionName", String.class, null) : PrimitiveAssociationSemantics.<String>get(prototype, "readPermissionName", String.class, null))), AssociationSemantics.<Entity>getToOne(issue, "project"), user);
  }

  public void set(Entity entity, Object value) {
    value = unwrap(value);
    // Unlike the reference resolver, the edit assertion runs only after the type accepts the
    // value, so a refused value always ends in the localized error.
    if (DnqUtils.<AbstractCustomFieldPrototypeImpl>getPersistentClassInstance(prototype, "AbstractCustomFieldPrototype").getType(prototype).canSetValue(DnqUtils.cast(entity, "Issue"), prototype, value)) {
      assertCanSetValue(DnqUtils.cast(entity, "Issue"));
      DnqUtils.<CustomFieldPrototypeImpl>getPersistentClassInstance(prototype, "CustomFieldPrototype").setValue(DnqUtils.cast(entity,
        "Issue"), value, prototype);
    } else {
      throw new LocalizedLogicException(new LocalizationObject("CustomSimpleFieldValueResolver.Can_t_set_value_to_custom_field_{0}", new Object[]{PrimitiveAssociationSemantics.<String>get(prototype, "name", String.class, null)}));
    }
  }

  /**
   * Looks up this field in the issue's project and asks it to assert that it may be edited; set
   * stores the value only if this returns.
   */
  private void assertCanSetValue(Entity issue) {
    Entity projectCustomField = DnqUtils.<CustomFieldPrototypeImpl>getPersistentClassInstance(prototype, "CustomFieldPrototype").getProjectCustomField(AssociationSemantics.<Entity>getToOne(issue, "project"), prototype);
    DnqUtils.<ProjectCustomFieldImpl>getPersistentClassInstance(projectCustomField, "ProjectCustomField").assertCanBeEdited(projectCustomField);
  }
}
