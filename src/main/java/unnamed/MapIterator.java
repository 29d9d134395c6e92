/*
 * Reads the map's live arrays and length on every call, so entries put during iteration are still
 * reached.
 */
package unnamed;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Walks an IndexedMap in order: kind 1 yields keys, kind 2 values. remove writes through.
 */
public final class MapIterator implements Iterator {
    public final IndexedMap map;
    public final int kind;
    public int index;
    public int last = -1;

    public MapIterator(IndexedMap map, int kind) {
        this.map = map;
        this.kind = kind;
    }

    @Override
    public boolean hasNext() {
        return index < map.length;
    }

    @Override
    public Object next() {
        if (index >= map.length) throw new NoSuchElementException();
        last = index++;
        return kind == 1 ? map.keys[last] : map.values[last];
    }

    @Override
    public void remove() {
        if (last < 0) throw new IllegalStateException();
        map.removeAt(last);
        // removeAt shifts later entries left, so index steps back to last. For example, after
        // removing index 2, the next element returned is the one now at 2.
        index = last;
        // Clearing last makes a second remove without next throw.
        last = -1;
    }
}
