/*
 * Exposes one association end of an entity as a script property. A to-many end reads as a mutable
 * iterable wrapper and a to-one end as a wrapped single entity. When the opposite type is Issue,
 * deleted issues are filtered out, and drafts too for to-many. getOldValue, getAddedLinks,
 * getRemovedLinks and isChanged read the pending link changes of a transient entity. set checks
 * through custom-field access control that the field is writable and unwraps the value. It then
 * picks an AssociationSemanticsAccessor from the end type and the opposite end's cardinality, so
 * the link is updated through directed, undirected or aggregation semantics.
 */
package jetbrains.youtrack.scripts.wrappers;

import com.jetbrains.teamsys.dnq.association.AggregationAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.UndirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Collections;

import jetbrains.charisma.persistence.customfields.meta.YField;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.metadata.AssociationEndMetaData;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.api.workflow.wrappers.IterableWrapperFactory;
import jetbrains.youtrack.api.workflow.wrappers.PropertyValueResolver;
import jetbrains.youtrack.core.security.Permissions;
import jetbrains.youtrack.scripts.model.OperationMode;
import jetbrains.youtrack.scripts.ydata.ICustomFieldAccessControl;

public class ReferencePropertyValueResolver extends EntityValueResolver implements PropertyValueResolver {

    /**
     * Source end of the association; its name is the link from source to target, and its opposite
     * end in the association metadata supplies the back link.
     */
    private AssociationEndMetaData associationEndMetaData;

    public ReferencePropertyValueResolver(IterableWrapperFactory iterableWrapperFactory,
                                          Entity project,
                                          AssociationEndMetaData associationEndMetaData,
                                          EnumReferenceResolver enumReferenceResolver) {
        super(iterableWrapperFactory, project, associationEndMetaData, enumReferenceResolver);
        this.associationEndMetaData = associationEndMetaData;
    }

    @Override
    public String getPropertyName() {
        return associationEndMetaData.getName();
    }

    @Override
    public Object get(Entity source) {
        // The source end's cardinality decides between the collection and the single-value shape;
        // has, getOldValue and set branch on the same test.
        if (getSourceEnd().getCardinality().isMultiple()) {
            // The wrapper is built from the filtered targets, so issues excluded by getTargets do
            // not appear in it.
            return iterableWrapperFactory.getMutableIterableWrapper(source, this, getTargets(source));
        } else {
            return wrapEntity(getTarget(source));
        }
    }

    private Entity getTarget(Entity e) {
        Entity target = AssociationSemantics.getToOne(e, getSourceToTarget());
        if (!EntityOperations.equals(target, null)) {
            // For Issue targets, an issue whose deleted flag is true reads as null, and has then
            // reports false for it.
            if (sameTypeName(associationEndMetaData.getOppositeEntityMetaData().getType(), "Issue")) {
              return PrimitiveAssociationSemantics.get(DnqUtils.cast(target, "Issue"), "deleted", Boolean.class, null) ? null : target;
            }
            return target;
        }
        return null;
    }

    /**
     * Returns the to-many targets, with drafts and deleted issues removed through Permissions when
     * the opposite type is Issue.
     */
    private Iterable<Entity> getTargets(Entity e) {
        Iterable<Entity> targets = AssociationSemantics.getToMany(e, getSourceToTarget());
        if (sameTypeName(associationEndMetaData.getOppositeEntityMetaData().getType(), "Issue")) {
          return ((Permissions) ServiceLocator.getBean("permissions")).excludeDraftsAndDeleted(targets);
        }
        return targets;
    }

    @Override
    public boolean has(Entity source) {
        if (getSourceEnd().getCardinality().isMultiple()) {
            // has uses the same filtered targets as get, so a link set holding only deleted issues
            // counts as empty.
            return !QueryOperations.isEmpty(getTargets(source));
        } else {
            return !EntityOperations.equals(getTarget(source), null);
        }
    }

    @Override
    public ImmutableIterableWrapper getAddedLinks(TransientEntity source) {
        // Added and removed links come straight from the transient entity and are not filtered for
        // deleted issues.
        return wrapImmutableIterable(source.getAddedLinks(getSourceToTarget()));
    }

    @Override
    public ImmutableIterableWrapper getRemovedLinks(TransientEntity source) {
        return wrapImmutableIterable(source.getRemovedLinks(getSourceToTarget()));
    }

    @Override
    public Object getOldValue(TransientEntity source) {
        if (getSourceEnd().getCardinality().isMultiple()) {
            Iterable<Entity> removedLinks = source.getRemovedLinks(getSourceToTarget());
            Iterable<Entity> addedLinks = source.getAddedLinks(getSourceToTarget());
            Iterable<Entity> currentLinks = AssociationSemantics.getToMany(source, getSourceToTarget());
            // The old collection is the removed links plus the current links minus the added ones.
            // For example, current {A, C}, added {C} and removed {B} give {B, A}.
            return wrapImmutableIterable(QueryOperations.concat(removedLinks, QueryOperations.exclude(currentLinks, addedLinks)));
        } else {
            // The old single value is taken as the first link removed from this end.
            Entity oldValue = Sequence.fromIterable(source.getRemovedLinks(getSourceToTarget())).first();
            return wrapEntity(oldValue);
        }
    }

    @Override
    public boolean isChanged(TransientEntity source) {
        // Change detection covers only this link name on the transient entity.
        return source.hasChanges(getSourceToTarget());
    }

    @Override
    public boolean isAccessible(Entity source, Entity user, boolean write) {
        // No per-user check is made; writes are limited only by isFieldReadOnly in set.
        return true;
    }

    @Override
    public void set(Entity source, Object target) {
        String typeName = source.getType();
        // The read-only check runs before the value is unwrapped or any link is touched, so a
        // rejected set leaves the entity unchanged.
        if (isFieldReadOnly(typeName)) {
            throw new UnsupportedOperationException(((Localizer) ServiceLocator
                    .getBean("localizer"))
                    .localizedMsg("ReferencePropertyValueResolver.Field_{0}_of_type_{1}_is_readonly",
                            new Object[]{getPropertyName(), typeName})
            );
        }
        target = unwrap(target);

        AssociationSemanticsAccessor associationSemanticsAccessor = getAssociationSemanticsAccessor(source);
        // The same cardinality test as in get chooses between replacing or patching a collection
        // and setting one link.
        if (getSourceEnd().getCardinality().isMultiple()) {
            associationSemanticsAccessor.setMulti(target);
        } else {
            associationSemanticsAccessor.setSingle(target);
        }
    }

    /**
     * A field that access control does not know for this type and control domain counts as
     * read-only.
     */
    protected boolean isFieldReadOnly(String typeName) {
        YField field = ((ICustomFieldAccessControl) ServiceLocator.getBean("customFieldsAccessControl"))
                .getYClazz(typeName, ((OperationMode) ServiceLocator.getBean("operationMode")).getCurrentControlDomain())
                .findField(getPropertyName());
        return field == null || field.isReadOnly();
    }

    /**
     * Mapping from end type: an undirected end gives from-many or from-one depending on the
     * opposite end's cardinality, and a directed end gives the directed accessor whatever that
     * cardinality is. A parent end gives the parent accessor, and a child end gives child
     * from-many or from-one. Any other end type throws UnsupportedOperationException.
     */
    private AssociationSemanticsAccessor getAssociationSemanticsAccessor(Entity source) {
        AssociationSemanticsAccessor associationSemanticsAccessor;
        switch (getSourceEnd().getAssociationEndType()) {
            case UndirectedAssociationEnd:
                if (getTargetEnd().getCardinality().isMultiple()) {
                    // getTypeName() from the superclass becomes the accessor's targetType, which
                    // is used only in error messages.
                    associationSemanticsAccessor = new UndirectedFromManyAssociationSemanticsAccessor(source, getSourceToTarget(), getTargetToSource(), getTypeName());
                } else {
                    associationSemanticsAccessor = new UndirectedFromOneAssociationSemanticsAccessor(source, getSourceToTarget(), getTargetToSource(), getTypeName());
                }
                break;
            case DirectedAssociationEnd:
                associationSemanticsAccessor = new DirectedAssociationSemanticsAccessor(source, getSourceToTarget(), getTypeName());
                break;
            case ParentEnd:
                associationSemanticsAccessor = new ParentAssociationSemanticsAccessor(source, getSourceToTarget(), getTargetToSource(), getTypeName());
                break;
            case ChildEnd:
                if (getTargetEnd().getCardinality().isMultiple()) {
                    associationSemanticsAccessor = new ChildFromManyAssociationSemanticsAccessor(source, getSourceToTarget(), getTargetToSource(), getTypeName());
                } else {
                    associationSemanticsAccessor = new ChildFromOneAssociationSemanticsAccessor(source, getSourceToTarget(), getTargetToSource(), getTypeName());
                }
                break;
            default:
                throw new UnsupportedOperationException();
        }
        return associationSemanticsAccessor;
    }

    private String getSourceToTarget() {
        return getSourceEnd().getName();
    }

    private String getTargetToSource() {
        return getTargetEnd().getName();
    }

    private AssociationEndMetaData getSourceEnd() {
        return associationEndMetaData;
    }

    private AssociationEndMetaData getTargetEnd() {
        // The target end is the opposite of the source end within the same association metadata.
        return associationEndMetaData.getAssociationMetaData().getOppositeEnd(associationEndMetaData);
    }

    private static boolean sameTypeName(Object a, Object b) {
        // Null-safe equality in which two nulls are equal; a null type name never matches "Issue".
        return a != null ? a.equals(b) : a == b;
    }

    /**
     * Binds a source entity and link name and turns script values into set, add, remove and clear
     * calls; each subclass supplies the storage semantics for one kind of association end.
     */
    private abstract static class AssociationSemanticsAccessor {

        protected Entity source;
        protected String sourceToTarget;
        protected String targetType;

        public AssociationSemanticsAccessor(Entity source,
                                            String sourceToTarget,
                                            String targetType) {
            this.source = source;
            this.sourceToTarget = sourceToTarget;
            this.targetType = targetType;
        }

        /**
         * Applies a collection value in one of two ways: a change set recorded for this source and
         * link is replayed, and anything else replaces the whole collection.
         */
        public void setMulti(Object target) {
            MutableIterableWrapper.ChangedIterable changedIterable = asChangedIterable(target);
            if (changedIterable != null) {
                // Recorded additions are applied before recorded removals.
                for (Object el : Sequence.fromIterable(changedIterable.getAdded())) {
                    add(asEntity(el));
                }
                for (Object el : Sequence.fromIterable(changedIterable.getRemoved())) {
                    remove(asEntity(el));
                }
            } else {
                // A null target is treated as an empty list, so setting null on a to-many end
                // clears it.
                Iterable<Object> newIterable = asIterable(target);
                // The links are cleared before adding, so the result is exactly the new elements.
                // For example, current {A, B} set to [B, C] gives clear, add B, add C, which
                // leaves {B, C}.
                clear();
                for (Object el : Sequence.fromIterable(newIterable)) {
                    add(asEntity(el));
                }
            }
        }

        public void setSingle(Object target) {
            // A null target is passed on to set unchanged.
            Entity targetEntity = asEntity(target);
            set(targetEntity);
        }

        public abstract void set(Entity targetEntity);

        public abstract void add(Entity target);

        public abstract void remove(Entity target);

        public abstract void clear();

        private Entity asEntity(Object obj) {
            // null passes through; any other non-Entity value fails with a localized
            // UnsupportedOperationException.
            if (obj != null && !(obj instanceof Entity)) {
                throw new UnsupportedOperationException(
                        getExceptionText(obj)
                );
            }
            return (Entity) obj;
        }

        private Iterable<Object> asIterable(Object obj) {
            if (obj == null) {
                return Sequence.fromIterable(Collections.emptyList());
            }
            if (!(obj instanceof Iterable)) {
                throw new UnsupportedOperationException(
                        getExceptionText(obj)
                );
            }
            return (Iterable<Object>) obj;
        }

        private MutableIterableWrapper.ChangedIterable asChangedIterable(Object obj) {
            if (obj instanceof MutableIterableWrapper.ChangedIterable) {
                MutableIterableWrapper.ChangedIterable changedIterable = (MutableIterableWrapper.ChangedIterable) obj;
                // A change set recorded for another entity or another link is not replayed;
                // setMulti then takes the replacement path for it.
                if (changedIterable.matchProperty(this.source, this.sourceToTarget)) {
                    return changedIterable;
                }
            }
            return null;
        }

        /**
         * The message arguments are the rejected value, the target type and the link name.
         */
        private String getExceptionText(Object obj) {
            return ((Localizer) ServiceLocator
                    .getBean("localizer"))
                    .localizedMsg("ReferencePropertyValueResolver.Can_t_set_value_{0}_to_field_{1}_{2}",
                            new Object[]{obj, targetType, sourceToTarget});
        }
    }

    /**
     * Directed ends are written only through the source-to-target link name, with no back link.
     */
    private static class DirectedAssociationSemanticsAccessor extends AssociationSemanticsAccessor {

        public DirectedAssociationSemanticsAccessor(Entity source, String sourceToTarget, String targetType) {
            super(source, sourceToTarget, targetType);
        }

        @Override
        public void set(Entity targetEntity) {
            DirectedAssociationSemantics.setToOne(source, sourceToTarget, targetEntity);
        }

        @Override
        public void add(Entity target) {
            DirectedAssociationSemantics.createToMany(source, sourceToTarget, target);
        }

        @Override
        public void remove(Entity target) {
            DirectedAssociationSemantics.removeToMany(source, sourceToTarget, target);
        }

        @Override
        public void clear() {
            DirectedAssociationSemantics.clearToMany(source, sourceToTarget);
        }
    }

    /**
     * Undirected end whose opposite end is single; each operation passes both link names.
     */
    private static class UndirectedFromOneAssociationSemanticsAccessor extends AssociationSemanticsAccessor {

        private String targetToSource;

        public UndirectedFromOneAssociationSemanticsAccessor(Entity source, String sourceToTarget, String targetToSource,
                                                              String targetType) {
            super(source, sourceToTarget, targetType);
            this.targetToSource = targetToSource;
        }

        @Override
        public void set(Entity targetEntity) {
            UndirectedAssociationSemantics.setOneToOne(source, sourceToTarget, targetToSource, targetEntity);
        }

        @Override
        public void add(Entity target) {
            UndirectedAssociationSemantics.createOneToMany(source, sourceToTarget, targetToSource, target);
        }

        @Override
        public void remove(Entity target) {
            UndirectedAssociationSemantics.removeOneToMany(source, sourceToTarget, targetToSource, target);
        }

        @Override
        public void clear() {
            UndirectedAssociationSemantics.clearOneToMany(source, sourceToTarget, targetToSource);
        }
    }

    private static class UndirectedFromManyAssociationSemanticsAccessor extends AssociationSemanticsAccessor {

        private String targetToSource;

        public UndirectedFromManyAssociationSemanticsAccessor(Entity source, String sourceToTarget, String targetToSource,
                                                              String targetType) {
            super(source, sourceToTarget, targetType);
            this.targetToSource = targetToSource;
        }

        @Override
        public void set(Entity targetEntity) {
            // The call is issued from the target's side, with the back link first and the source
            // as the value.
            UndirectedAssociationSemantics.setManyToOne(targetEntity, targetToSource, sourceToTarget, source);
        }

        @Override
        public void add(Entity target) {
            UndirectedAssociationSemantics.createManyToMany(source, sourceToTarget, targetToSource, target);
        }

        @Override
        public void remove(Entity target) {
            UndirectedAssociationSemantics.removeManyToMany(source, sourceToTarget, targetToSource, target);
        }

        @Override
        public void clear() {
            UndirectedAssociationSemantics.clearManyToMany(source, sourceToTarget, targetToSource);
        }
    }


    /**
     * Parent end, where the source owns the targets through aggregation semantics.
     */
    private static class ParentAssociationSemanticsAccessor extends AssociationSemanticsAccessor {

        private String targetToSource;

        public ParentAssociationSemanticsAccessor(Entity source, String sourceToTarget, String targetToSource,
                                                              String targetType) {
            super(source, sourceToTarget, targetType);
            this.targetToSource = targetToSource;
        }

        @Override
        public void set(Entity targetEntity) {
            AggregationAssociationSemantics.setOneToOne(source, sourceToTarget, targetToSource, targetEntity);
        }

        @Override
        public void add(Entity target) {
            AggregationAssociationSemantics.createOneToMany(source, sourceToTarget, targetToSource, target);
        }

        @Override
        public void remove(Entity target) {
            AggregationAssociationSemantics.removeOneToMany(source, sourceToTarget, targetToSource, target);
        }

        @Override
        public void clear() {
            // clear passes only the source-to-target link name, unlike the other three operations.
            AggregationAssociationSemantics.clearOneToMany(source, sourceToTarget);
        }
    }

    /**
     * Child end whose opposite parent end is single; only set is supported, so setMulti on such an
     * end throws UnsupportedOperationException.
     */
    private static class ChildFromOneAssociationSemanticsAccessor extends AssociationSemanticsAccessor {

        private String targetToSource;

        public ChildFromOneAssociationSemanticsAccessor(Entity source, String sourceToTarget, String targetToSource,
                                                             String targetType) {
            super(source, sourceToTarget, targetType);
            this.targetToSource = targetToSource;
        }

        @Override
        public void set(Entity targetEntity) {
           // The target is passed as the parent and the source as the child, with the back link
           // first.
           AggregationAssociationSemantics.setOneToOne(targetEntity, targetToSource, sourceToTarget, source);
        }

        @Override
        public void add(Entity value) {
          throw new UnsupportedOperationException();
        }

        @Override
        public void remove(Entity value) {
          throw new UnsupportedOperationException();
        }

        @Override
        public void clear() {
          throw new UnsupportedOperationException();
        }
    }

    /**
     * Child end whose opposite parent end holds many children; as with the single-parent case,
     * only set is supported.
     */
    private static class ChildFromManyAssociationSemanticsAccessor extends AssociationSemanticsAccessor {

        private String targetToSource;

        public ChildFromManyAssociationSemanticsAccessor(Entity source, String sourceToTarget, String targetToSource,
                                                       String targetType) {
            super(source, sourceToTarget, targetType);
            this.targetToSource = targetToSource;
        }

        @Override
        public void set(Entity targetEntity) {
          // The call is made from the parent's side with the source as the child being set.
          AggregationAssociationSemantics.setManyToOne(targetEntity, targetToSource, sourceToTarget, source);
        }

        @Override
        public void add(Entity value) {
          throw new UnsupportedOperationException();
        }

        @Override
        public void remove(Entity value) {
          throw new UnsupportedOperationException();
        }

        @Override
        public void clear() {
          throw new UnsupportedOperationException();
        }
    }
}
