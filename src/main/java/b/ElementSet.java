/*
 * Presents the values of an ElementArray as a java.util.Set view that reads, iterates and removes
 * through that shared map, so changes made either way are visible in both. Adding is refused.
 * equals and hashCode follow the Set contract, comparing by size and membership and summing
 * element hashes, so this view compares equal to any other Set with the same elements.
 */
package b;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

public final class ElementSet implements Set {
  public final ElementArray map;

  public ElementSet(ElementArray map) {
    this.map = map;
  }

  @Override
  public boolean add(Object obj) {
    // The view can only be read or shrunk; new elements must enter through the map itself.
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean addAll(Collection collection) {
    throw new UnsupportedOperationException();
  }

  @Override
  public void clear() {
    this.map.clear();
  }

  @Override
  public boolean contains(Object obj) {
    return this.map.contains(obj);
  }

  @Override
  public boolean containsAll(Collection collection) {
    // Stops at the first element the map lacks; an empty collection yields true.
    Iterator iterator = collection.iterator();
    while (iterator.hasNext()) {
      if (map.contains(iterator.next())) {
        continue;
      }
      return false;
    }
    return true;
  }

  @Override
  public boolean equals(Object obj) {
    if (this != obj) {
      if (obj instanceof Set) {
        Set set = (Set) obj;
        try {
          // Equal size plus containment of every element of the other set means the same members.
          if (size() == set.size() && containsAll(set)) {
            return true;
          }
        } catch (NullPointerException | ClassCastException e) {}
      }
      return false;
    }
    return true;
  }

  @Override
  public int hashCode() {
    int result = 0;
    // Addition is order-independent and null adds 0, so sets with the same members give the same
    // hash whatever their index order.
    for (int i = this.map.size - 1; i >= 0; i -= 1) {
      Object obj = this.map.valueAt(i);
      result += obj == null ? 0 : obj.hashCode();
    }
    return result;
  }

  @Override
  public boolean isEmpty() {
    return this.map.isEmpty();
  }

  @Override
  public Iterator iterator() {
    return new MapIterator(this.map, 0);
  }

  @Override
  public boolean remove(Object obj) {
    int index = map.indexOf(obj);
    if (index >= 0) {
      map.removeAt(index);
      return true;
    }
    return false;
  }

  @Override
  public boolean removeAll(Collection collection) {
    int oldSize = map.size;
    Iterator iterator = collection.iterator();
    while (iterator.hasNext()) {
      // Each element is removed through the map, and absent elements are simply skipped.
      map.remove(iterator.next());
    }
    // Reports true when size changed, so a collection containing duplicates or absent elements is
    // handled by that count.
    return oldSize != map.size;
  }

  @Override
  public boolean retainAll(Collection collection) {
    int oldSize = map.size;
    int index = oldSize - 1;
    // Walks indexes from size - 1 down to 0, and the result compares size before and after.
    while (index >= 0) {
      // Elements are tested with the given collection's own contains, so its equality rules decide
      // what stays.
      if (collection.contains(map.valueAt(index))) {
        // nothing to do
      } else {
        map.removeAt(index);
      }
      index -= 1;
    }
    return oldSize != map.size;
  }

  @Override
  public int size() {
    return this.map.size;
  }

  @Override
  public Object[] toArray() {
    int length = map.size;
    Object[] outputArray = new Object[length];
    int index = 0;
    for (; index < length; index += 1) {
      outputArray[index] = map.valueAt(index);
    }
    return outputArray;
  }

  @Override
  public Object[] toArray(Object[] array) {
    int length = map.size;
    if (array.length < length) {
      // The new array keeps the runtime component type, so a String[] argument yields a String[]
      // result.
      array = (Object[]) Array.newInstance(array.getClass().getComponentType(), length);
    }
    int index = 0;
    for (; index < length; index += 1) {
      array[index] = map.valueAt(index);
    }
    // One null follows the last element when there is room: with 3 elements in a length-5 array,
    // index 3 becomes null and index 4 is left as is.
    if (array.length > length) {
      array[length] = null;
    }
    return array;
  }
}
