/*
 * Tests ElementSet as a java.util.Set view over an ElementArray: elements go into the array and
 * are read through the set, removals through the set or its iterator show up in the array, add and
 * addAll throw, and equals, hashCode and toArray follow the Set and Collection contracts. JUnit
 * builds a new instance for each test, so each test starts from an empty array.
 */
package b;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;

import java.util.HashSet;
import java.util.Iterator;
import org.junit.Test;

public class ElementSetTest {
  final ElementArray map = new ElementArray();
  final ElementSet set = new ElementSet(map);

  /**
   * Adds through the array because the set rejects add, then returns the shared view, which
   * already sees the new elements.
   */
  ElementSet of(Object... items) {
    for (Object o : items) map.add(o);
    return set;
  }

  @Test public void containsAndRemoveWriteThrough() {
    of("a", "b", "c");
    assertTrue(set.contains("b") && set.containsAll(asList("a", "c")));
    assertFalse(set.containsAll(asList("a", "z")));
    assertTrue(set.remove("b"));
    assertFalse(set.remove("b"));
    assertFalse(map.contains("b"));
    assertFalse(set.removeAll(asList("z")));
    // A duplicate in the argument does no harm: true means at least one element was removed.
    assertTrue(set.removeAll(asList("a", "a")));
    assertEquals(1, set.size());
    set.clear();
    assertTrue(map.isEmpty());
  }

  @Test public void retainAllKeepsGivenElements() {
    of("a", "b", "c", "d");
    assertTrue(set.retainAll(asList("a", "d")));
    assertFalse(set.retainAll(asList("a", "d")));
    assertArrayEquals(new Object[] {"a", "d"}, set.toArray());
  }

  @Test public void iteratorRemovesLastReturned() {
    Iterator it = of("a", "b", "c").iterator();
    assertThrows(IllegalStateException.class, it::remove);
    it.next();
    assertEquals("b", it.next());
    it.remove();
    assertThrows(IllegalStateException.class, it::remove);
    assertEquals("c", it.next());
    assertFalse(it.hasNext());
    assertArrayEquals(new Object[] {"a", "c"}, set.toArray());
  }

  @Test public void equalsAndHashCodeMatchOtherSets() {
    of("a", null, "c");
    HashSet other = new HashSet(asList("c", "a", null));
    assertTrue(set.equals(other) && other.equals(set));
    assertEquals(other.hashCode(), set.hashCode());
    other.remove("a");
    assertNotEquals(set, other);
    other.add("b");
    assertNotEquals(set, other);
    // A List holding the same elements is not equal, because Set equality needs the other object
    // to be a Set.
    assertNotEquals(set, asList("a", null, "c"));
  }

  @Test public void toArrayFillsTypedArray() {
    of("a", "b");
    String[] grown = (String[]) set.toArray(new String[1]);
    assertArrayEquals(new String[] {"a", "b"}, grown);
    String[] big = {"x", "x", "x", "x"};
    assertSame(big, set.toArray(big));
    assertArrayEquals(new String[] {"a", "b", null, "x"}, big);
  }

  @Test public void addThrows() {
    assertThrows(UnsupportedOperationException.class, () -> set.add("a"));
    assertThrows(UnsupportedOperationException.class, () -> set.addAll(asList("a")));
  }
}
