/*
 * Declares the lookups the workflow wrapper layer needs: a property resolver for a named member of
 * an entity type, a search for a project's custom field by name, and getters for plain, entity,
 * typed, enum-reference and project-scoped entity value resolvers. Most getters take an
 * IterableWrapperFactory, which decides how collection values are wrapped.
 */
package jetbrains.youtrack.scripts.wrappers;

import jetbrains.charisma.persistence.customfields.meta.YTypeReference;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.metadata.AssociationEndMetaData;
import jetbrains.youtrack.api.workflow.wrappers.IterableWrapperFactory;
import jetbrains.youtrack.api.workflow.wrappers.PropertyValueResolver;
import jetbrains.youtrack.api.workflow.wrappers.TypedValueResolver;
import jetbrains.youtrack.api.workflow.wrappers.ValueResolver;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface ValueResolveUtil {
  /**
   * The entity type and member name must be non-null; self and the factory carry no such
   * annotation.
   */
  PropertyValueResolver getPropertyValueResolver(IterableWrapperFactory wrapperFactory, Entity self, @NotNull String entityType, @NotNull String memberName);

  /*
   * Utils
   */
  public Entity findProjectCustomField(Entity project, String name);

  /*
   * ValueResolvers
   */
  public ValueResolver getValueResolver(IterableWrapperFactory wrapperFactory);

  public EntityValueResolver getEntityValueResolver(IterableWrapperFactory wrapperFactory, String name, boolean isAutomaticHistoryOn);

  public TypedValueResolver getTypedValueResolver(IterableWrapperFactory wrapperFactory, YTypeReference basicType);

  public EnumReferenceResolver getEnumReferenceResolver(AssociationEndMetaData associationEndMetaData);

  /**
   * Unlike getEntityValueResolver, this one accepts a null project.
   */
  EntityValueResolver getProjectEntityValueResolver(IterableWrapperFactory wrapperFactory, @Nullable Entity project, String entityName, boolean isAutomaticHistoryOn);
  
}
