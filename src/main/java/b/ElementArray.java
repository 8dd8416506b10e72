package b;

import java.util.Arrays;
import java.util.Objects;

/** Array-backed collection of distinct elements, in insertion order. */
public final class ElementArray {
  public int size;
  private Object[] elements = new Object[4];

  /** Appends obj unless it is already present; returns whether it was added. */
  public boolean add(Object obj) {
    if (contains(obj)) return false;
    if (size == elements.length) elements = Arrays.copyOf(elements, size * 2);
    elements[size++] = obj;
    return true;
  }

  public boolean contains(Object obj) {
    return indexOf(obj) >= 0;
  }

  /** Index of obj (null allowed), or -1. */
  public int indexOf(Object obj) {
    for (int i = 0; i < size; i++) if (Objects.equals(elements[i], obj)) return i;
    return -1;
  }

  public Object valueAt(int index) {
    return elements[index];
  }

  public boolean remove(Object obj) {
    int index = indexOf(obj);
    if (index >= 0) removeAt(index);
    return index >= 0;
  }

  /** Removes the element at index and shifts the later ones down. */
  public Object removeAt(int index) {
    Object old = elements[index];
    System.arraycopy(elements, index + 1, elements, index, --size - index);
    elements[size] = null;
    return old;
  }

  public void clear() {
    Arrays.fill(elements, 0, size, null);
    size = 0;
  }

  public boolean isEmpty() {
    return size == 0;
  }
}
