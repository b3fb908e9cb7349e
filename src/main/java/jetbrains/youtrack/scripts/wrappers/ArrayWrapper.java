/*
 * Exposes an Object array as a workflow sequence in which a null array acts as empty and
 * out-of-range reads return null instead of throwing.
 */
package jetbrains.youtrack.scripts.wrappers;

import java.util.Iterator;

import jetbrains.youtrack.api.workflow.wrappers.WorkflowSequence;

import org.apache.commons.lang.ArrayUtils;

public class ArrayWrapper implements WorkflowSequence {
  private Object[] array;

  public ArrayWrapper(Object[] array) {
    this.array = array;
  }

  public Object first() {
    return isNotEmpty() ? array[0] : null;
  }

  public Object last() {
    return isNotEmpty() ? array[array.length - 1] : null;
  }

  public boolean isEmpty() {
    return size() == 0;
  }

  public boolean isNotEmpty() {
    return !isEmpty();
  }

  public int size() {
    return array == null ? 0 : array.length;
  }

  /**
   * Example: for a two-element array, get(1) returns the second element, while get(2) and get(-1)
   * return null.
   */
  public Object get(int index) {
    if (isEmpty()) {
      return null;
    }
    if (index >= 0 && array.length > index) {
      return array[index];
    }
    return null;
  }

  public boolean contains(Object value) {
    return ArrayUtils.contains(array, value);
  }

  /**
   * Walks the live array by index; remove is not supported.
   */
  public Iterator<Object> iterator() {
    return new Iterator() {
      private int index = 0;

      @Override
      public boolean hasNext() {
        return array != null && index < array.length;
      }

      @Override
      public Object next() {
        Object element = array[index];
        index++;
        return element;
      }

      @Override
      public void remove() {
        throw new UnsupportedOperationException();
      }
    };

  }

  /**
   * Also true for primitive arrays, although the constructor only takes Object arrays.
   */
  public static boolean isArray(Object arrayCandidate) {
    return arrayCandidate != null && arrayCandidate.getClass().isArray();
  }
}
