package b;

import java.util.Iterator;
import java.util.NoSuchElementException;

/** Iterator over an f_2 from a start index; remove() deletes the last element returned. */
public final class MapIterator implements Iterator {
  private final f_2 map;
  private int index;
  private boolean canRemove;

  public MapIterator(f_2 map, int start) {
    this.map = map;
    this.index = start;
  }

  @Override
  public boolean hasNext() {
    return index < map.c_3;
  }

  @Override
  public Object next() {
    if (!hasNext()) throw new NoSuchElementException();
    canRemove = true;
    return map.h(index++);
  }

  @Override
  public void remove() {
    if (!canRemove) throw new IllegalStateException();
    canRemove = false;
    map.j(--index);
  }
}
