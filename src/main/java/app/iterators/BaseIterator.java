package app.iterators;

import java.util.Iterator;
import java.util.NoSuchElementException;

public abstract class BaseIterator implements Iterator {
  public int cursor;
  public boolean canRemove;
  public int size;

  public BaseIterator(int size) {
    this.size = size;
  }

  @Override
  public final boolean hasNext() {
    return cursor < size;
  }

  @Override
  public final Object next() {
    if (!hasNext()) {
      throw new NoSuchElementException();
    }

    int index = cursor;
    // Every subclass must be a MapIterator; any other subclass fails here with a
    // ClassCastException.
    MapIterator iterator = (MapIterator) this;
    IndexedMap map = iterator.map;
    Object result;
    // kind 0 yields keys, any other kind yields values
    if (iterator.kind == 0) {
      result = map.keyAt(index);
    } else {
      result = map.valueAt(index);
    }
    cursor++;
    canRemove = true;
    return result;
  }

  @Override
  public final void remove() {
    if (!canRemove) {
      throw new IllegalStateException();
    }

    // Steps back to the element the last next() returned, so that element is the one removed.
    cursor--;
    ((MapIterator) this).map.removeAt(cursor);
    // The map shrank by one, so hasNext() compares against the new bound.
    size--;
    // Allows only one remove() per next().
    canRemove = false;
  }
}
