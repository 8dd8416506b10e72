package b;

import java.util.Iterator;
import java.util.NoSuchElementException;

/** Iterator over an ElementArray from a start index; remove() deletes the last element returned. */
public final class MapIterator implements Iterator {
  private final ElementArray elements;
  private int index;
  private boolean canRemove;

  public MapIterator(ElementArray elements, int start) {
    this.elements = elements;
    this.index = start;
  }

  @Override
  public boolean hasNext() {
    return index < elements.size;
  }

  @Override
  public Object next() {
    if (!hasNext()) throw new NoSuchElementException();
    canRemove = true;
    return elements.valueAt(index++);
  }

  @Override
  public void remove() {
    if (!canRemove) throw new IllegalStateException();
    canRemove = false;
    elements.removeAt(--index);
  }
}
