/*
 * Read-only sequence view over an entity iterable. Every element handed out passes through the
 * ValueResolver's wrapEntity. contains unwraps its argument first, so it compares raw entities
 * rather than wrappers. Each call iterates the underlying iterable again, since nothing is cached.
 */
package jetbrains.youtrack.scripts.wrappers;

import java.util.Iterator;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.youtrack.api.workflow.wrappers.ValueResolver;
import jetbrains.youtrack.api.workflow.wrappers.WorkflowSequence;

public class ImmutableIterableWrapper implements WorkflowSequence {
  protected Iterable entityIterable;
  protected ValueResolver valueResolver;

  public ImmutableIterableWrapper(ValueResolver valueResolver, Iterable entityIterable) {
    this.valueResolver = valueResolver;
    this.entityIterable = entityIterable;
  }

  public Iterable getIterable() {
    return entityIterable;
  }

  public Object first() {
    return get(0);
  }

  public Object last() {
    Entity last = QueryOperations.getLast(getIterable());
    return valueResolver.wrapEntity(last);
  }

  public boolean isEmpty() {
    return !isNotEmpty();
  }

  public boolean isNotEmpty() {
    // Only hasNext is called, so no element gets wrapped.
    return iterator().hasNext();
  }

  public int size() {
    return Sequence.fromIterable(getIterable()).count();
  }

  /**
   * Walks from the start each time: get(2) on a two-element iterable succeeds at i=0 and i=1,
   * finds hasNext false at i=2, and returns null. A negative index skips the loop and wraps a null
   * entity.
   */
  public Object get(int index) {
    Iterator<Entity> iterator = getIterable().iterator();
    Entity entity = null;
    for (int i = 0; i <= index; i++) {
      if (!iterator.hasNext()) {
        return null;
      }
      entity = iterator.next();
    }
    return valueResolver.wrapEntity(entity);
  }

  public boolean contains(Object value) {
    value = valueResolver.unwrap(value);
    Iterable<Object> values = getIterable();
    return Sequence.fromIterable(values).contains(value);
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

      public void remove() {
        // Removal is refused so the sequence cannot be changed through its iterator.
        throw new UnsupportedOperationException();
      }
    };
  }
}
