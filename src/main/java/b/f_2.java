package b;

import java.util.Arrays;
import java.util.Objects;

/** Array-backed collection of distinct elements, in insertion order; c_3 is the size. */
public final class f_2 {
  public int c_3;
  private Object[] a = new Object[4];

  /** Appends obj unless it is already present; returns whether it was added. */
  public boolean add(Object obj) {
    if (b(obj)) return false;
    if (c_3 == a.length) a = Arrays.copyOf(a, c_3 * 2);
    a[c_3++] = obj;
    return true;
  }

  public boolean b(Object obj) {
    return f(obj) >= 0;
  }

  /** Index of obj (null allowed), or -1. */
  public int f(Object obj) {
    for (int i = 0; i < c_3; i++) if (Objects.equals(a[i], obj)) return i;
    return -1;
  }

  public Object h(int index) {
    return a[index];
  }

  public boolean i(Object obj) {
    int index = f(obj);
    if (index >= 0) j(index);
    return index >= 0;
  }

  /** Removes the element at index and shifts the later ones down. */
  public Object j(int index) {
    Object old = a[index];
    System.arraycopy(a, index + 1, a, index, --c_3 - index);
    a[c_3] = null;
    return old;
  }

  public void clear() {
    Arrays.fill(a, 0, c_3, null);
    c_3 = 0;
  }

  public boolean isEmpty() {
    return c_3 == 0;
  }
}
