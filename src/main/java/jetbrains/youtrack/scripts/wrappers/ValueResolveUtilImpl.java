/*
 * Builds value resolvers for the scripting wrappers from two static tables filled once at class
 * load: reference resolvers keyed by entity type name and Java classes keyed by primitive type
 * name. Member resolution queries the project's custom fields and all issue link prototypes on
 * each call, and nothing is cached. Typed, entity and association resolvers look their name
 * resolver up by type name and get null for any type without one.
 */
package jetbrains.youtrack.scripts.wrappers;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.HashMap;
import java.util.Map;

import jetbrains.charisma.customfields.simple.common.SimpleCustomFieldType;
import jetbrains.charisma.persistence.customfields.AbstractCustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.meta.YCardinality;
import jetbrains.charisma.persistence.customfields.meta.YPrimitiveType;
import jetbrains.charisma.persistence.customfields.meta.YTypeReference;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.exodus.query.metadata.AssociationEndMetaData;
import jetbrains.exodus.query.metadata.EntityMetaData;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.api.workflow.wrappers.IterableWrapperFactory;
import jetbrains.youtrack.api.workflow.wrappers.PropertyValueResolver;
import jetbrains.youtrack.api.workflow.wrappers.TypedValueResolver;
import jetbrains.youtrack.api.workflow.wrappers.ValueResolver;

import org.joda.time.Period;

/**
 * The one factory of the value resolvers. A member of an entity is, in this order: a custom field of the project,
 * an issue link type's outward or inward name (on issues), a property of the entity type's metadata, an association
 * end of it; anything else has no resolver. A name given where an entity is expected is resolved by the entity
 * type's EnumReferenceResolver.
 */
public class ValueResolveUtilImpl implements ValueResolveUtil {
  /**
   * Keyed by each resolver's getTypeName(); a later resolver with the same type name would replace
   * an earlier one.
   */
  private static final Map<String, EnumReferenceResolver> ENUM_REFERENCE_RESOLVERS = new HashMap<String, EnumReferenceResolver>();
  private static final Map<String, Class> PRIMITIVE_TYPES = new HashMap<String, Class>();

  static {
    for (EnumReferenceResolver resolver : new EnumReferenceResolver[]{new ProjectReferenceResolver(), new UserReferenceResolver(), new GroupReferenceResolver(), new IssueTagReferenceResolver(), new SavedQueryReferenceResolver(), new IssueReferenceResolver()}) {
      ENUM_REFERENCE_RESOLVERS.put(resolver.getTypeName(), resolver);
    }
    // Name and class pairs are read two at a time. date maps to Long and float to Double, so a
    // date parameter is handled as a Long.
    Object[] types = {"string", String.class, "int", Integer.class, "long", Long.class, "float", Double.class, "boolean", Boolean.class, "date", Long.class, "period", Period.class};
    for (int i = 0; i < types.length; i += 2) {
      PRIMITIVE_TYPES.put((String) types[i], (Class) types[i + 1]);
    }
  }

  public PropertyValueResolver getPropertyValueResolver(IterableWrapperFactory wrapperFactory, Entity project, String entityType, String memberName) {
    // Without a project, no custom field is looked for, and resolution goes straight on to link
    // types and metadata.
    Entity field = project == null ? null : findProjectCustomField(project, memberName);
    if (field != null) {
      Entity prototype = AssociationSemantics.getToOne(field, "prototype");
      AbstractCustomFieldPrototypeImpl prototypes = DnqUtils.getPersistentClassInstance(prototype, "AbstractCustomFieldPrototype");
      // A prototype whose type is a SimpleCustomFieldType is read as a primitive. Any other field
      // is a reference, resolved through the Issue association end named by the prototype's id.
      if (prototypes.getType(prototype) instanceof SimpleCustomFieldType) {
        return new CustomSimpleFieldValueResolver(wrapperFactory, prototype);
      }
      AssociationEndMetaData end = DnqUtils.getModelMetaData().getEntityMetaData("Issue").getAssociationEndMetaData(prototypes.getId(prototype));
      return new CustomReferenceFieldValueResolver(wrapperFactory, end, project, prototype, getEnumReferenceResolver(end));
    }
    // Link names are tried only for Issue or its subtypes. Each link prototype gets a temporary
    // resolver, and the first that recognises the name wins, so with duplicate link names the
    // query order decides.
    if (DnqUtils.getModelMetaData().isA(entityType, "Issue")) {
      for (Entity linkType : QueryOperations.queryGetAll("IssueLinkPrototype")) {
        PropertyValueResolver resolver = new LinkTypeValueResolver(wrapperFactory, project, linkType, ENUM_REFERENCE_RESOLVERS.get("Issue")).resolveProperty(memberName);
        if (resolver != null) {
          return resolver;
        }
      }
    }
    // Types are tried in the order typeChain gives them, and the first type that has the member
    // decides. Within one type, a property wins over an association end of the same name.
    for (String type : DnqUtils.getModelMetaData().typeChain(entityType)) {
      EntityMetaData metaData = DnqUtils.getModelMetaData().getEntityMetaData(type);
      if (metaData != null && metaData.getPropertyMetaData(memberName) != null) {
        return new PredefinedSimpleFieldValueResolver(wrapperFactory, metaData.getPropertyMetaData(memberName), memberName);
      }
      if (metaData != null && metaData.getAssociationEndMetaData(memberName) != null) {
        return new ReferencePropertyValueResolver(wrapperFactory, project, metaData.getAssociationEndMetaData(memberName), getEnumReferenceResolver(metaData.getAssociationEndMetaData(memberName)));
      }
    }
    // null tells the caller that the name is unknown for this entity type.
    return null;
  }

  public Entity findProjectCustomField(Entity project, String name) {
    for (Entity field : QueryOperations.query(null, "ProjectCustomField", new LinkEqual("project", project))) {
      // Names compare exactly and case-sensitively, and the first matching field is returned. A
      // prototype with no name never matches, because equals(null) is false; name itself must not
      // be null.
      if (name.equals(PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(field, "prototype"), "name", String.class, null))) {
        return field;
      }
    }
    return null;
  }

  public ValueResolver getValueResolver(IterableWrapperFactory wrapperFactory) {
    return new ValueResolverImpl(wrapperFactory);
  }

  public EntityValueResolver getEntityValueResolver(IterableWrapperFactory wrapperFactory, String name, boolean isAutomaticHistoryOn) {
    // Delegates with a null project.
    return getProjectEntityValueResolver(wrapperFactory, null, name, isAutomaticHistoryOn);
  }

  /**
   * A primitive type gives a resolver of its Java class; an entity type one of entities, many unless the
   * cardinality is 0..1 or 1.
   */
  public TypedValueResolver getTypedValueResolver(IterableWrapperFactory wrapperFactory, YTypeReference basicType) {
    String name = basicType.getType().getName();
    if (basicType.getType() instanceof YPrimitiveType) {
      // A primitive name missing from the table falls back to Object, so its values are not tied
      // to a class.
      Class type = PRIMITIVE_TYPES.containsKey(name) ? PRIMITIVE_TYPES.get(name) : Object.class;
      return new PrimitiveValueResolver(wrapperFactory, type);
    }
    // Only cardinality 0..1 or 1 is single. Any other value, including null, yields a multiple
    // resolver; a 0..n reference to Issue, for example, gets a multiple resolver with the Issue
    // name resolver.
    boolean single = YCardinality._0_1.equals(basicType.getCardinality()) || YCardinality._1.equals(basicType.getCardinality());
    return new EntityValueResolver(wrapperFactory, null, name, !single, ENUM_REFERENCE_RESOLVERS.get(name));
  }

  public EnumReferenceResolver getEnumReferenceResolver(AssociationEndMetaData associationEndMetaData) {
    // Keyed by the type at the other end of the association, so a target type with no registered
    // resolver gives null.
    return ENUM_REFERENCE_RESOLVERS.get(associationEndMetaData.getOppositeEntityMetaData().getType());
  }

  public EntityValueResolver getProjectEntityValueResolver(IterableWrapperFactory wrapperFactory, Entity project, String entityName, boolean isAutomaticHistoryOn) {
    // The resolver is always single-valued here.
    return new EntityValueResolver(wrapperFactory, project, entityName, false, ENUM_REFERENCE_RESOLVERS.get(entityName));
  }

  private static class PrimitiveValueResolver extends ValueResolverImpl implements TypedValueResolver {
    private final Class type;

    PrimitiveValueResolver(IterableWrapperFactory wrapperFactory, Class type) {
      super(wrapperFactory);
      this.type = type;
    }

    public Class getType() {
      return type;
    }

    // a string a script computed (a Rhino ConsString) reaches a String parameter as its String
    public Object unwrap(Object value) {
      // For a resolver of any type but String, or for a value that is not a CharSequence, the
      // inherited unwrap decides.
      return type == String.class && value instanceof CharSequence ? value.toString() : super.unwrap(value);
    }
  }
}
