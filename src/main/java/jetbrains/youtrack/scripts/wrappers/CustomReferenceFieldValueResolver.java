/*
 * Reads and writes a reference-typed custom field of an issue on behalf of scripts, with the
 * field's prototype deciding how values are found, shown, permitted and stored. Reads go through
 * the inherited resolver and then have their display strings filled in from the project's field
 * settings. Enum-like names that the parent can't resolve fall back to the project field's own
 * string parsing. Writes unwrap the script value, check the field type and edit rights, and store
 * through the prototype, raising a localized error when the value is refused.
 */
package jetbrains.youtrack.scripts.wrappers;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.customfields.accessControl.AccessControlDomain;
import jetbrains.charisma.customfields.complex.user.UserFieldType;
import jetbrains.charisma.persistence.customfields.AbstractCustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.ProjectCustomFieldImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.plugins.CustomFieldType;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.And;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.exodus.query.metadata.AssociationEndMetaData;
import jetbrains.mps.internationalization.runtime.LocalizationObject;
import jetbrains.mps.webr.runtime.templateComponent.LocalizedLogicException;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.api.customfields.DetalizationLevel;
import jetbrains.youtrack.api.workflow.wrappers.IterableWrapperFactory;
import jetbrains.youtrack.core.security.Permission;
import jetbrains.youtrack.scripts.model.OperationMode;

public class CustomReferenceFieldValueResolver extends ReferencePropertyValueResolver {
  /**
   * Prototype entity; the project-specific field is looked up from it on each call, for either the
   * issue's project or the resolver's project.
   */
  private Entity myPrototype;

  public CustomReferenceFieldValueResolver(IterableWrapperFactory iterableWrapperFactory, AssociationEndMetaData associationEndMetaData, Entity project, Entity prototype, EnumReferenceResolver enumResolver) {
    super(iterableWrapperFactory, project, associationEndMetaData, enumResolver);
    setPrototype(prototype);
  }

  /**
   * Tries the parent's lookup first. Only when that yields null does it ask the project's copy of
   * this field to build a value from the string, and it returns null when the project has no such
   * field.
   */
  public Object resolveEnumReference(String enumReference) {
    Object value = super.resolveEnumReference(enumReference);
    if (value == null) {
      Entity projectCustomField = DnqUtils.<CustomFieldPrototypeImpl>getPersistentClassInstance(getPrototype(), "CustomFieldPrototype").getProjectCustomField(project, getPrototype());
      if (EntityOperations.equals(projectCustomField, null)) {
        return null;
      }
      // find value
      value = DnqUtils.<ProjectCustomFieldImpl>getPersistentClassInstance(projectCustomField, "ProjectCustomField").createValueFromStringSafe(enumReference, projectCustomField);
    }
    return value;
  }

  public Object get(Entity entity) {
    return fixStringValue(super.get(entity), entity);
  }

  public Object getOldValue(TransientEntity entity) {
    return fixStringValue(super.getOldValue(entity), entity);
  }

  /**
   * Only entity wrappers are changed, and they are changed in place: the localized text comes from
   * the field's renderer for the issue's project, and for Field entities the raw name is stored as
   * the English text. Other values, and issues whose project lacks the field, pass through
   * unchanged.
   */
  private Object fixStringValue(Object value, Entity entity) {
    if (value instanceof PersistentEntityWrapper) {
      PersistentEntityWrapper entityWrapper = (PersistentEntityWrapper) value;
      Entity issue = DnqUtils.cast(entity, "Issue");
      Entity field = QueryOperations.getFirst(QueryOperations.query(null, "ProjectCustomField", new And(new LinkEqual("project", AssociationSemantics.<Entity>getToOne(issue, "project")), new LinkEqual("prototype", getPrototype()))));
      if (!EntityOperations.equals(field, null)) {
        Entity fieldValue = entityWrapper.getEntity();
        entityWrapper.entityStringValue_l10n = DnqUtils.<ProjectCustomFieldImpl>getPersistentClassInstance(field, "ProjectCustomField").getValueRenderer(field).getPresentation(fieldValue, DetalizationLevel.PRIMITIVE);
        if (DnqUtils._instanceOf(fieldValue, "Field")) {
          entityWrapper.entityStringValue_en = PrimitiveAssociationSemantics.<String>get(DnqUtils.cast(fieldValue, "Field"), "name", String.class, null);
        }
      }
    }
    return value;
  }

  /**
   * The permission is named by the prototype's write or read permission property and checked
   * within the issue's project; Enum.valueOf throws if that name matches no Permission constant.
   */
  @Override
  public boolean isAccessible(Entity entity, Entity user, boolean write) {
    Entity issue = DnqUtils.cast(entity, "Issue");
    return DnqUtils.<UserImpl>getPersistentClassInstance(user, "User").hasPermission(Enum.valueOf(Permission.class, (write ? PrimitiveAssociationSemantics.<String>get(getPrototype(), "writePermissionName", String.class, null) : PrimitiveAssociationSemantics.<String>get(getPrototype(), "readPermissionName", String.class, null))), AssociationSemantics.<Entity>getToOne(issue, "project"), user);
  }
  @Override
  public void set(Entity entity, Object value) {
    value = unwrap(value);
    boolean canSetValue;
    CustomFieldType type = DnqUtils.<AbstractCustomFieldPrototypeImpl>getPersistentClassInstance(getPrototype(), "AbstractCustomFieldPrototype").getType(getPrototype());
    final Entity issue = DnqUtils.cast(entity, "Issue");
    // During import, user-type fields are only checked for being enabled on the issue, which skips
    // both the type check and the edit assertion. Every other case runs both, and the assertion
    // can throw before the refusal below is reached.
    if (type instanceof UserFieldType && ((OperationMode) ServiceLocator.getBean("operationMode")).getCurrentControlDomain() == AccessControlDomain.IMPORT) {
      canSetValue = DnqUtils.<CustomFieldPrototypeImpl>getPersistentClassInstance(getPrototype(), "CustomFieldPrototype").isEnabledFor(issue, getPrototype());
    } else {
      canSetValue = type.canSetValue(issue, getPrototype(), value);
      assertCanSetValue(issue);
    }
    if (canSetValue) {
      DnqUtils.<CustomFieldPrototypeImpl>getPersistentClassInstance(getPrototype(), "CustomFieldPrototype").setValue(issue, value, getPrototype());
    } else {
      throw new LocalizedLogicException(new LocalizationObject("CustomReferenceFieldValueResolver.Can_t_set_value_to_custom_field_{0}", new Object[]{PrimitiveAssociationSemantics.<String>get(getPrototype(), "name", String.class, null)}));
    }
  }

  /**
   * Resolves this field's copy in the issue's project and lets it assert that it can be edited.
   */
  private void assertCanSetValue(Entity issue) {
    Entity projectCustomField = DnqUtils.<CustomFieldPrototypeImpl>getPersistentClassInstance(getPrototype(), "CustomFieldPrototype").getProjectCustomField(AssociationSemantics.<Entity>getToOne(issue, "project"), getPrototype());
    DnqUtils.<ProjectCustomFieldImpl>getPersistentClassInstance(projectCustomField, "ProjectCustomField").assertCanBeEdited(projectCustomField);
  }

  public Entity getPrototype() {
    return myPrototype;
  }
  private void setPrototype(Entity value) {
    myPrototype = value;
  }
}
