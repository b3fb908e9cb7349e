/*
 * Records pending additions and removals against an underlying entity iterable and leaves that
 * iterable untouched until applyChanges. add and remove unwrap workflow objects through
 * valueResolver and then record them in toBeAdded or toBeRemoved via alaPutIfAbsent. A change
 * queued in one set cancels the opposite pending change. getIterable builds a ChangedIterable
 * (base plus added, minus removed), and size, clear and iterator all read through it. applyChanges
 * hands that view to the property resolver's set for self, but only when some change is still
 * pending.
 */
package jetbrains.youtrack.scripts.wrappers;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.youtrack.api.workflow.wrappers.PropertyValueResolver;

public class MutableIterableWrapper extends ImmutableIterableWrapper {

  /**
   * Created on the first recorded addition and null until then; toBeRemoved works the same way.
   */
  protected Set<Object> toBeAdded;
  protected Set<Object> toBeRemoved;
  private PropertyValueResolver propertyValueResolver;
  private Entity self;

  public MutableIterableWrapper(Entity self, PropertyValueResolver propertyValueResolver, Iterable entityIterable) {
    super(propertyValueResolver, entityIterable);
    this.propertyValueResolver = propertyValueResolver;
    this.self = self;
  }

  @Override
  public Iterable getIterable() {
    return new ChangedIterable();
  }

  @Override
  public int size() {
    // Counts by walking the whole changed view, so the cost grows with the collection.
    return Sequence.fromIterable(getIterable()).count();
  }

  boolean hasModifications() {
    return SetSequence.fromSet(toBeAdded).isNotEmpty() || SetSequence.fromSet(toBeRemoved).isNotEmpty();
  }

  public void add(Object e) {
    doAdd(valueResolver.unwrap(e));
  }

  public void remove(Object e) {
    doRemove(valueResolver.unwrap(e));
  }

  public void clear() {
    // The view is copied into a list first, so removals recorded during the loop do not change the
    // sequence being walked.
    for (Object e : Sequence.fromIterable(getIterable()).toListSequence()) {
      doRemove(e);
    }
  }

  public boolean contains(Object e) {
    e = valueResolver.unwrap(e);
    // A pending addition wins, then a pending removal, and only then the original collection
    // decides.
    if (SetSequence.fromSet(toBeAdded).contains(e)) {
      return true;
    }
    if (SetSequence.fromSet(toBeRemoved).contains(e)) {
      return false;
    }
    return Sequence.fromIterable(entityIterable).contains(e);
  }

  public Iterator iterator() {
    final Iterator<Entity> entityIterator = getIterable().iterator();
    return new Iterator() {
      private Entity current;

      public boolean hasNext() {
        return entityIterator.hasNext();
      }

      public Object next() {
        current = entityIterator.next();
        return valueResolver.wrapEntity(current);
      }

      // Records removal of the entity last returned by next. Before next is called, current is
      // null, and doRemove ignores it.
      public void remove() {
        doRemove(current);
      }
    };
  }

  private void doAdd(Object e) {
    // Null and the owning entity itself are ignored, so self is never queued as a member of its
    // own collection.
    if (e != null && !EntityOperations.equals((Entity) e, self)) {
      toBeAdded = alaPutIfAbsent(toBeAdded, toBeRemoved, e);
    }
  }

  private void doRemove(Object e) {
    if (e != null) {
      toBeRemoved = alaPutIfAbsent(toBeRemoved, toBeAdded, e);
    }
  }

  // a pending change in the opposite set is cancelled instead of recording a new one
  private Set<Object> alaPutIfAbsent(Set<Object> first, Set<Object> second, Object e) {
    // If e is pending in the opposite set, it is only taken out of that set. For example,
    // remove(x) followed by add(x) leaves x in neither set.
    if (SetSequence.fromSet(second).isEmpty() || SetSequence.fromSet(second).removeElement(e) == null) {
      if (first == null) {
        first = SetSequence.fromSet(new HashSet<Object>());
      }
      SetSequence.fromSet(first).addElement(e);
    }
    return first;
  }

  public void applyChanges() {
    if (hasModifications()) {
      // Passes the ChangedIterable itself, so the resolver can read getAdded and getRemoved as
      // well as the final contents.
      propertyValueResolver.set(self, getIterable());
    }
  }

  private static boolean objectsEqual(Object first, Object second) {
    return (first != null ? first.equals(second) : first == second);
  }

  public class ChangedIterable implements Iterable<Object> {

    private Iterable<Object> wrappedSeq;

    public ChangedIterable() {
      wrappedSeq = entityIterable;
      if (hasModifications()) {
        // Additions are applied before removals. Without pending changes, the view is the original
        // iterable unchanged.
        wrappedSeq = Sequence.fromIterable(wrappedSeq).union(SetSequence.fromSet(toBeAdded)).subtract(SetSequence.fromSet(toBeRemoved));
      }
    }

    public Iterator<Object> iterator() {
      return Sequence.fromIterable(wrappedSeq).iterator();
    }

    /**
     * True only for the owning entity and this wrapper's property name, compared with a null-aware
     * equality check.
     */
    public boolean matchProperty(Entity e, String property) {
      return EntityOperations.equals(e, self) && objectsEqual(property, propertyValueResolver.getPropertyName());
    }

    public Iterable<Object> getAdded() {
      // Returns null if nothing was ever added; getRemoved behaves the same way.
      return toBeAdded;
    }

    public Iterable<Object> getRemoved() {
      return toBeRemoved;
    }
  }
}
