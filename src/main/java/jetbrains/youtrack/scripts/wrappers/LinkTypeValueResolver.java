/*
 * Resolves the workflow property for one issue link type, given its prototype entity.
 * resolveProperty compares the requested name with the prototype's outward name and, for directed
 * types only, its inward name. A match yields an IssueLinkValueResolver that carries the matching
 * direction, and no match yields null. The value, change and access methods of this resolver
 * return null or false, or do nothing. Reading and writing links is left to the resolver that
 * resolveProperty returns.
 */
package jetbrains.youtrack.scripts.wrappers;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.links.persistent.IssueLinkPrototypeImpl;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.api.workflow.wrappers.IterableWrapperFactory;
import jetbrains.youtrack.api.workflow.wrappers.PropertyValueResolver;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class LinkTypeValueResolver extends EntityValueResolver implements PropertyValueResolver {
    @Nullable
    private Entity prototype;
    public LinkTypeValueResolver(IterableWrapperFactory iterableWrapperFactory,
                                 Entity project,
                                 @NotNull Entity prototype,
                                 EnumReferenceResolver enumReferenceResolver) {
        super(iterableWrapperFactory, project, "IssueLinkPrototype", true, enumReferenceResolver);
        this.prototype = prototype;
    }

    @Override
    public PropertyValueResolver resolveProperty(String propertyName) {
        return resolveWithPrototype(propertyName, prototype);
    }

    @Override
    public String getPropertyName() {
        // The property name is the prototype's stored "name" field, not either of its directional
        // names.
        return PrimitiveAssociationSemantics.get(prototype, "name", String.class, null);
    }

    @Override
    public Object get(Entity entity) {
        // This resolver stands for the link type itself, so it holds no value for an entity.
        return null;
    }

    @Override
    public boolean has(Entity entity) {
        return false;
    }

    private PropertyValueResolver resolveWithPrototype(String name, Entity prototype) {
        // A null prototype matches no name, and the method falls through to return null.
        if (!EntityOperations.equals(prototype, null)) {
            // The match ignores case and accepts either the stored sourceToTarget text or its
            // presentation form. For example, a request for "depends on" matches a stored "Depends
            // On". True marks the outward direction.
            if (PrimitiveAssociationSemantics.get(prototype, "sourceToTarget", String.class, null).equalsIgnoreCase(name) || ((IssueLinkPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "IssueLinkPrototype")).getSourceToTargetPresentation(prototype).equalsIgnoreCase(name)) {
                return new IssueLinkValueResolver(iterableWrapperFactory, project, name, prototype, true, enumReferenceResolver);
            }
            // the reverse name only applies to directed link types
            if (PrimitiveAssociationSemantics.get(prototype, "directed", Boolean.class, null) && (PrimitiveAssociationSemantics.get(prototype, "targetToSource", String.class, null).equalsIgnoreCase(name) || ((IssueLinkPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "IssueLinkPrototype")).getTargetToSourcePresentation(prototype).equalsIgnoreCase(name))) {
                // False marks the inward direction. This is reached only when the outward name did
                // not match.
                return new IssueLinkValueResolver(iterableWrapperFactory, project, name, prototype, false, enumReferenceResolver);
            }
        }
        // Null tells the caller that this link type has no property with the requested name.
        return null;
    }

    @Override
    public ImmutableIterableWrapper getAddedLinks(TransientEntity targetEntity) {
        return null;
    }

    @Override
    public ImmutableIterableWrapper getRemovedLinks(TransientEntity targetEntity) {
        return null;
    }

    @Override
    public boolean isAccessible(Entity targetEntity, Entity user, boolean write) {
        // Access is refused for every user and mode, whether reading or writing.
        return false;
    }

    @Override
    public Object getOldValue(TransientEntity targetEntity) {
        return null;
    }

    @Override
    public boolean isChanged(TransientEntity targetEntity) {
        return false;
    }

    @Override
    public void set(Entity targetEntity, Object newValue) {
    }
}
