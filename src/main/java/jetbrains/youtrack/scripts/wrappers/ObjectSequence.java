/*
 * Read-only sequence view over an iterable. Each method wraps the source again and walks it, so
 * the result reflects the source's contents at the time of the call.
 */
package jetbrains.youtrack.scripts.wrappers;

import java.util.Iterator;

import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.youtrack.api.workflow.wrappers.WorkflowSequence;

public class ObjectSequence implements WorkflowSequence {

  private Iterable<Object> source;

  public ObjectSequence(Iterable<Object> source) {
    this.source = source;
  }

  public Object first() {
    return Sequence.fromIterable(source).first();
  }

  public Object last() {
    return Sequence.fromIterable(source).last();
  }

  public boolean isEmpty() {
    return Sequence.fromIterable(source).isEmpty();
  }

  public boolean isNotEmpty() {
    return Sequence.fromIterable(source).isNotEmpty();
  }

  public int size() {
    // Counts by traversing the whole source on every call.
    return Sequence.fromIterable(source).count();
  }

  public Object get(int index) {
    // A nonzero index skips that many elements first, so get(2) returns the third element.
    return (index == 0 ? Sequence.fromIterable(source).first() : Sequence.fromIterable(source).skip(index).first());
  }

  public boolean contains(Object o) {
    return Sequence.fromIterable(source).contains(o);
  }

  public Iterator<Object> iterator() {
    return Sequence.fromIterable(source).iterator();
  }
}
