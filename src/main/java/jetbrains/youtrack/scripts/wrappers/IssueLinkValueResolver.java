/*
 * Exposes one issue link type as a multi-valued Issue property for scripts. The constructor picks
 * a DirectedLink from the prototype. The readers query linked issues through
 * IssueLinkPrototypeUtil and drop issues whose deleted flag is set. set applies either a change
 * delta or a full replacement through add and remove, and both of these swap the issue pair for
 * INWARD links.
 */
package jetbrains.youtrack.scripts.wrappers;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.links.persistent.DirectedLink;
import jetbrains.charisma.links.persistent.IssueLinkPrototypeImpl;
import jetbrains.charisma.links.persistent.IssueLinkPrototypeUtil;
import jetbrains.charisma.links.persistent.LinkDirection;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.api.workflow.wrappers.IterableWrapperFactory;
import jetbrains.youtrack.api.workflow.wrappers.PropertyValueResolver;
import jetbrains.youtrack.core.security.Operation;

public class IssueLinkValueResolver extends EntityValueResolver implements PropertyValueResolver {
  private String propertyName;
  private DirectedLink link;

  public IssueLinkValueResolver(IterableWrapperFactory iterableWrapperFactory,
                                Entity project,
                                String propertyName,
                                final Entity issueLinkPrototype,
                                final boolean outward,
                                EnumReferenceResolver enumReferenceResolver) {
    super(iterableWrapperFactory, project, "Issue", true, enumReferenceResolver);
    this.propertyName = propertyName;

    // A directed prototype gives OUTWARD or INWARD depending on the outward flag, and an
    // undirected one gives BOTH whatever outward is.
    link = ((IssueLinkPrototypeImpl) DnqUtils.getPersistentClassInstance(issueLinkPrototype, "IssueLinkPrototype")).getDirectedLink(
        PrimitiveAssociationSemantics.get(issueLinkPrototype, "directed", Boolean.class, null).booleanValue()
            ? (outward ? LinkDirection.OUTWARD : LinkDirection.INWARD)
            : LinkDirection.BOTH, issueLinkPrototype);
  }

  @Override
  public String getPropertyName() {
    return propertyName;
  }

  @Override
  public Object get(Entity entity) {
    Entity issue = DnqUtils.cast(entity, "Issue");
    Iterable<Entity> values = filterInMemory(IssueLinkPrototypeUtil.getLinkedIssues(issue, link));
    // The mutable wrapper is bound to this entity and this resolver, so changes made by a script
    // come back through set.
    return iterableWrapperFactory.getMutableIterableWrapper(entity, this, values);
  }

  @Override
  public boolean has(Entity entity) {
    Entity issue = DnqUtils.cast(entity, "Issue");
    Iterable<Entity> values = filterInMemory(IssueLinkPrototypeUtil.getLinkedIssues(issue, link));
    return !QueryOperations.isEmpty(values);
  }

  @Override
  public ImmutableIterableWrapper getAddedLinks(TransientEntity entity) {
    Entity issue = DnqUtils.cast(entity, "Issue");
    Iterable<Entity> addedIssues = filterInMemory(IssueLinkPrototypeUtil.getAddedLinkedIssues(issue, link));
    // Issues that become reported in this transaction count as added even when their link already
    // existed.
    Iterable<Entity> reportedIssues = Sequence.fromIterable(IssueLinkPrototypeUtil.getLinkedIssues(issue, link)).where(new IWhereFilter<Entity>() {
      public boolean accept(Entity it) {
        return ((IssueImpl) DnqUtils.getPersistentClassInstance(it, "Issue")).becomesReported(it);
      }
    });

    // distinct stops an issue that is both newly linked and newly reported from appearing twice.
    return wrapImmutableIterable(QueryOperations.distinct(QueryOperations.concat(addedIssues, reportedIssues)));
  }

  @Override
  public ImmutableIterableWrapper getRemovedLinks(TransientEntity entity) {
    Entity issue = DnqUtils.cast(entity, "Issue");
    return wrapImmutableIterable(filterInMemory(IssueLinkPrototypeUtil.getRemoveLinkedIssues(issue, link)));
  }

  @Override
  public Object getOldValue(TransientEntity entity) {
    Entity issue = DnqUtils.cast(entity, "Issue");
    // Old value is the removed links plus the current links minus the added ones. For example,
    // current {A,B}, added {B} and removed {C} give {C,A}, after which deleted issues are dropped.
    Iterable<Entity> oldValues = filterInMemory(QueryOperations.union(IssueLinkPrototypeUtil.getRemoveLinkedIssues(issue, link), QueryOperations.exclude(IssueLinkPrototypeUtil.getLinkedIssues(issue, link), IssueLinkPrototypeUtil.getAddedLinkedIssues(issue, link))));
    return wrapImmutableIterable(oldValues);
  }

  @Override
  public boolean isChanged(TransientEntity entity) {
    Entity issue = DnqUtils.cast(entity, "Issue");
    // Any added or removed link to a non-deleted issue counts as a change.
    if (!QueryOperations.isEmpty(filterInMemory(IssueLinkPrototypeUtil.getAddedLinkedIssues(issue, link))) ||
        !QueryOperations.isEmpty(filterInMemory(IssueLinkPrototypeUtil.getRemoveLinkedIssues(issue, link)))) {
      return true;
    }

    Iterable<Entity> allLinkedIssues = IssueLinkPrototypeUtil.getLinkedIssues(issue, link);
    // Also reports a change when a linked issue becomes reported or its deleted flag changed. This
    // check uses the unfiltered list, so a newly deleted issue is still seen.
    return !QueryOperations.isEmpty(Sequence.fromIterable(allLinkedIssues).where(new IWhereFilter<Entity>() {
      public boolean accept(Entity it) {
        return ((IssueImpl) DnqUtils.getPersistentClassInstance(it, "Issue")).becomesReported(it) || EntityOperations.hasChanges((TransientEntity) it, "deleted");
      }
    }));
  }

  @Override
  public boolean isAccessible(Entity entity, Entity user, boolean write) {
    // Reading is always allowed; writing needs the LINK operation on the source issue for the
    // user.
    if (!write) {
      return true;
    }

    return ((IssueImpl) DnqUtils.getPersistentClassInstance(DnqUtils.cast(entity, "Issue"), "Issue")).isAccessible(Operation.LINK, user, DnqUtils.cast(entity, "Issue"));
  }

  @Override
  public void set(Entity entity, Object value) {
    // Unwrapping first turns an EnumReference string into an issue.
    value = unwrap(value);
    final Entity fromIssue = DnqUtils.cast(entity, "Issue");
    // A ChangedIterable for this same issue and property is applied as a delta, removals before
    // additions. Any other value clears every link of this type and adds each new issue.
    MutableIterableWrapper.ChangedIterable changedIterable = asChangedIterable(fromIssue, value);
    if (changedIterable != null) {
      for (Object toRemove : Sequence.fromIterable(changedIterable.getRemoved())) {
        Entity linkedIssue = DnqUtils.cast(toRemove, "Issue");
        remove(fromIssue, linkedIssue);
      }
      for (Object toAdd : Sequence.fromIterable(changedIterable.getAdded())) {
        Entity linkedIssue = DnqUtils.cast(toAdd, "Issue");
        add(fromIssue, linkedIssue);
      }
    } else {
      IssueLinkPrototypeUtil.clearLinks(fromIssue, link);
      Iterable<Entity> newValues = (Iterable<Entity>) value;
      for (Entity toIssue : Sequence.fromIterable(newValues)) {
        add(fromIssue, toIssue);
      }
    }
  }

  private void add(Entity fromIssue, Entity toIssue) {
    // For OUTWARD and BOTH the scripted issue is the link source; for INWARD it is the target, so
    // the stored link points the same way as seen from the other issue.
    if (link.getDirection() != LinkDirection.INWARD) {
      ((IssueLinkPrototypeImpl) DnqUtils.getPersistentClassInstance(link.getPrototype(), "IssueLinkPrototype")).link(fromIssue, toIssue, link.getPrototype());
    } else {
      ((IssueLinkPrototypeImpl) DnqUtils.getPersistentClassInstance(link.getPrototype(), "IssueLinkPrototype")).link(toIssue, fromIssue, link.getPrototype());
    }
  }

  private void remove(Entity fromIssue, Entity toIssue) {
    // Unlinks in the order add links: OUTWARD and BOTH from-to, INWARD with the pair reversed.
    if (link.getDirection() != LinkDirection.INWARD) {
      ((IssueLinkPrototypeImpl) DnqUtils.getPersistentClassInstance(link.getPrototype(), "IssueLinkPrototype")).unlink(fromIssue, toIssue, link.getPrototype());
    } else {
      ((IssueLinkPrototypeImpl) DnqUtils.getPersistentClassInstance(link.getPrototype(), "IssueLinkPrototype")).unlink(toIssue, fromIssue, link.getPrototype());
    }
  }

  public PropertyValueResolver resolveProperty(String name) {
    // Properties of linked items are always resolved on the Issue type.
    return internalResolveProperty("Issue", name);
  }

  private MutableIterableWrapper.ChangedIterable asChangedIterable(Entity fromIssue, Object values) {
    if (values instanceof MutableIterableWrapper.ChangedIterable) {
      MutableIterableWrapper.ChangedIterable changedIterable = (MutableIterableWrapper.ChangedIterable) values;
      // Stops a delta taken from another issue or another property from being applied here.
      if (changedIterable.matchProperty(fromIssue, this.propertyName)) {
        return changedIterable;
      }
    }
    return null;
  }

  private Iterable<Entity> filterInMemory(Iterable<Entity> issues) {
    return Sequence.fromIterable(issues).where(new IWhereFilter<Entity>() {
      public boolean accept(Entity it) {
        return IssueLinkValueResolver.this.notDeleted(it);
      }
    });
  }

  private boolean notDeleted(Entity it) {
    // filterInMemory keeps only issues whose deleted flag reads false.
    return !PrimitiveAssociationSemantics.get(it, "deleted", Boolean.class, null);
  }

}
