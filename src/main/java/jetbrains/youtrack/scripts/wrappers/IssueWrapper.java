/*
 * Script-side wrapper around an issue entity that adds access to the custom fields of the issue's
 * project. Property resolution is scoped to the issue's project through valueResolveUtil, and the
 * message for an unknown property names the type, the field and the project. The string accessors
 * first find the ProjectCustomField by name in the issue's project. The reads return null for an
 * unknown field, while setString throws UnknownFieldException.
 */
package jetbrains.youtrack.scripts.wrappers;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.context.ContextProvider;
import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.ProjectCustomFieldImpl;
import jetbrains.charisma.persistent.IIssueContainer;
import jetbrains.charisma.workflow.exceptions.UnknownFieldException;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internationalization.runtime.LocalizationObject;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.api.customfields.DetalizationLevel;
import jetbrains.youtrack.api.workflow.wrappers.IterableWrapperFactory;
import jetbrains.youtrack.api.workflow.wrappers.PropertyValueResolver;
import jetbrains.youtrack.core.persistent.IssueFolderImpl;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class IssueWrapper extends PersistentEntityWrapper implements IIssueContainer {
  public IssueWrapper(IterableWrapperFactory iterableWrapperFactory, Entity issue) {
    super(iterableWrapperFactory, issue);
  }

  @Nullable
  @Override
  protected PropertyValueResolver getPropertyValueResolverNullable(@NotNull String fieldName) {
    // Unlike EntityValueResolver, this call passes the wrapper factory and the issue's own
    // project.
    return ((ValueResolveUtil) ServiceLocator.getBean("valueResolveUtil"))
        .getPropertyValueResolver(iterableWrapperFactory, AssociationSemantics.getToOne(getIssue(), "project"), getEntity().getType(), fieldName);
  }

  @Override
  protected LocalizationObject getPropertyNotFoundLocalizedMessage(@NotNull String fieldName) {
    // If the project has no name, IssueFolderImpl.getNullName() fills in.
    return new LocalizationObject(
        "IssueWrapper.Can_not_resolve_property_{type}_{name}in_project_{2}", getEntity().getType(), fieldName, PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(getIssue(), "project"), "name", String.class, IssueFolderImpl.getNullName())
    );
  }

  public String getString(String fieldName) {
    Entity field = findProjectCustomField(fieldName);
    if (EntityOperations.equals(field, null)) {
      return null;
    }
    // Returns the value string as the project field itself renders it.
    return ((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(field, "ProjectCustomField")).getValueString(getIssue(), field);
  }

  public String getNonLocalizedString(String fieldName) {
    Entity field = findProjectCustomField(fieldName);
    if (EntityOperations.equals(field, null)) {
      return null;
    }
    // Reads the raw value through the field's prototype rather than through the project field's
    // string form.
    Object value = ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(field, "prototype"), "CustomFieldPrototype")).getValue(getIssue(), AssociationSemantics.getToOne(field, "prototype"));
    // Field-typed values report their stored name directly; every other value is rendered at
    // PRIMITIVE detail.
    if (DnqUtils._instanceOf(value, "Field")) {
      return PrimitiveAssociationSemantics.get(DnqUtils.cast(value, "Field"), "name", String.class, null);
    }
    return ((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(field, "ProjectCustomField")).getValueRenderer(field).getPresentation(value, DetalizationLevel.PRIMITIVE);
  }

  public void setString(String fieldName, String value) {
    Entity field = findProjectCustomField(fieldName);
    if (EntityOperations.equals(field, null)) {
      throw new UnknownFieldException("IssueCustomField", fieldName);
    }
    ((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(field, "ProjectCustomField")).setValueString(getIssue(), value, field);
  }

  private Entity findProjectCustomField(String fieldName) {
    return ((ValueResolveUtil) ServiceLocator.getBean("valueResolveUtil"))
        .findProjectCustomField(AssociationSemantics.getToOne(getIssue(), "project"), fieldName);
  }

  @Override
  public boolean hasProperty(String fieldName) {
    // A name counts as a property when the base class knows it or when it matches a custom field
    // of the issue's project.
    return super.hasProperty(fieldName) || !EntityOperations.equals(findProjectCustomField(fieldName), null);
  }

  public boolean isRemoved() {
    return PrimitiveAssociationSemantics.get(getIssue(), "deleted", Boolean.class, null);
  }

  public boolean isNew() {
    // An issue also counts as new when the current context treats it as a new draft.
    return super.isNew() || ContextProvider.getContext().isNewDraft(getIssue());
  }

  public Entity getIssue() {
    // Every custom-field lookup here goes through this cast of the wrapped entity to Issue.
    return DnqUtils.cast(getEntity(), "Issue");
  }
}
