/*
 * Exposes the values of an IndexedMap as a live collection. Reads, clear and removals go straight
 * through to the map, and adding is rejected.
 */
package unnamed;

import java.util.AbstractCollection;
import java.util.Collection;
import java.util.Iterator;

public final class MapValuesView extends AbstractCollection implements Collection, MapCollection {
    public final IndexedMap map;
    public MapValuesView(final IndexedMap map) {
        this.map = map;
    }
    
    @Override
    public final boolean add(final Object o) {
        throw new UnsupportedOperationException();
    }
    
    @Override
    public final boolean addAll(final Collection collection) {
        // The getClass call makes a null argument fail with NullPointerException before the
        // UnsupportedOperationException is thrown.
        collection.getClass();
        throw new UnsupportedOperationException();
    }
    
    @Override
    public final void clear() {
        this.map.clear();
    }
    
    @Override
    public final boolean contains(final Object o) {
        return this.map.containsValue(o);
    }
    
    @Override
    public final boolean isEmpty() {
        return this.map.isEmpty();
    }
    
    @Override
    public final Iterator iterator() {
        return new MapIterator(this.map, 2);
    }
    
    @Override
    public final boolean remove(final Object o) {
        final IndexedMap map = this.map;
        // The mutability check runs before the lookup, so a read-only map fails even when the
        // value is absent.
        map.checkMutable();
        final int index = map.indexOfValue(o);
        if (index < 0) {
            return false;
        }
        // Only the entry at the index indexOfValue returns is removed, so with duplicate values
        // each call drops a single entry.
        map.removeAt(index);
        return true;
    }
    
    @Override
    public final boolean removeAll(final Collection collection) {
        collection.getClass();
        this.map.checkMutable();
        // AbstractCollection.removeAll walks this view's iterator and removes matching elements
        // through it.
        return super.removeAll(collection);
    }
    
    @Override
    public final boolean retainAll(final Collection collection) {
        collection.getClass();
        map.checkMutable();
        return super.retainAll(collection);
    }
    
    @Override
    public final int size() {
        // The size is read directly from the map's length field, so it is always the map's entry
        // count.
        return this.map.length;
    }
}
