/*
 * Resolves script-facing values for entity-typed properties. It reports the entity type name, and
 * whether the value is a single Entity or an Iterable of them. unwrap first delegates to the base
 * class; if that yields an EnumReference, the string is looked up through the optional
 * EnumReferenceResolver, and a localized IllegalArgumentException is thrown when nothing matches.
 * Property lookups on the type go to the valueResolveUtil bean, scoped by the stored project,
 * which may be null.
 */
package jetbrains.youtrack.scripts.wrappers;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.metadata.AssociationEndMetaData;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.youtrack.api.workflow.wrappers.IterableWrapperFactory;
import jetbrains.youtrack.api.workflow.wrappers.PropertyValueResolver;
import jetbrains.youtrack.api.workflow.wrappers.TypedValueResolver;

import org.jetbrains.annotations.Nullable;

public class EntityValueResolver extends ValueResolverImpl implements TypedValueResolver {
  protected String typeName;
  protected EnumReferenceResolver enumReferenceResolver;
  private boolean multi;
  @Nullable
  protected Entity project;

  public EntityValueResolver(IterableWrapperFactory iterableWrapperFactory,
                             @Nullable Entity project,
                             String typeName,
                             boolean multi,
                             EnumReferenceResolver enumReferenceResolver) {
    super(iterableWrapperFactory);
    this.project = project;
    this.typeName = typeName;
    this.multi = multi;
    this.enumReferenceResolver = enumReferenceResolver;
  }
  
  /**
   * Takes typeName from the entity type at the opposite end of the association and multi from its
   * cardinality, so a to-many association gives an Iterable-typed resolver.
   */
  public EntityValueResolver(IterableWrapperFactory iterableWrapperFactory,
                             Entity project,
                             AssociationEndMetaData associationEndMetaData,
                             EnumReferenceResolver enumReferenceResolver) {
    this(iterableWrapperFactory, 
        project,
        associationEndMetaData.getOppositeEntityMetaData().getType(),
        associationEndMetaData.getCardinality().isMultiple(),
        enumReferenceResolver);
  }

  @SuppressWarnings("rawtypes")
  public Class getType() {
    // Multi-valued resolvers advertise Iterable, and single-valued ones advertise Entity.
    return multi ? Iterable.class : Entity.class;
  }

  public String getTypeName() {
    return typeName;
  }

  public boolean isPrimitive() {
    return false;
  }

  public boolean isMultiple() {
    return multi;
  }

  @Override
  public Object unwrap(Object wrapper) {
    Object res = super.unwrap(wrapper);
    if (res instanceof EnumReference) {
      // Looks up the string value carried by the wrapper that was passed in.
      res = resolveEnumReference(((EnumReference) wrapper).getValue());
      // A null here means either that no resolver was configured or that the reference matched
      // nothing; both cases end in this exception.
      if (res == null) {
        throw new IllegalArgumentException(
            ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("EntityValueResolver.Can_t_find_{0}_{1}", typeName, wrapper));
      }
    }
    return res;
  }

  public Object resolveEnumReference(String enumReference) {
    Object resolvedValue = null;
    // With no resolver configured, every reference resolves to null.
    if (enumReferenceResolver != null) {
      resolvedValue = enumReferenceResolver.resolve(enumReference);
    }
    return resolvedValue;
  }

  @Nullable
  public PropertyValueResolver resolveProperty(String name) {
    return internalResolveProperty(typeName, name);
  }

  @Nullable
  protected PropertyValueResolver internalResolveProperty(String entityType, String name) {
    // The first argument is passed as null here.
    return ((ValueResolveUtil) ServiceLocator.getBean("valueResolveUtil"))
        .getPropertyValueResolver(null, project, entityType, name);
  }
}
