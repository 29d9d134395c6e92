/*
 * Plain JUnit tests for small collection types. MapValuesView is checked for writing through to
 * its IndexedMap, SparseObjectArray for cloning and printing, and ClassKeyedMap for persistent
 * growth up to a fixed size. ToStringFormatter's entry and class-name functions and
 * BooleanHolder's toString are covered as well. Most tests fill fields directly and then check
 * both the view and the backing arrays.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.AbstractMap;
import java.util.Arrays;
import java.util.Iterator;

import org.junit.Test;

public class CollectionFragmentsTest {
    @Test
    public void mapValuesViewWritesThrough() {
        // The value 1 appears twice, under "a" and "c", so removal by value has a duplicate to
        // deal with.
        IndexedMap map = new IndexedMap();
        map.put("a", 1);
        map.put("b", 2);
        map.put("c", 1);
        MapValuesView values = new MapValuesView(map);
        assertEquals(3, values.size());
        assertTrue(values.contains(2));
        // remove(1) deletes only the first entry holding 1, "a", and the key array is compacted,
        // so "b" moves to index 0.
        assertTrue(values.remove(1));
        assertEquals("b", map.keys[0]);
        // Removing a value that is not present returns false and changes nothing.
        assertFalse(values.remove(9));
        assertTrue(values.removeAll(Arrays.asList(2)));
        assertEquals(1, values.size());
        Iterator iterator = values.iterator();
        assertEquals(1, iterator.next());
        // Iterator removal also writes through, leaving the map empty.
        iterator.remove();
        assertTrue(values.isEmpty());
        map.put("d", 4);
        // With the map read-only, removal throws UnsupportedOperationException and the entry
        // stays.
        map.readOnly = true;
        try {
            values.remove(4);
            throw new AssertionError("read-only map changed");
        } catch (UnsupportedOperationException expected) {
            assertEquals(1, values.size());
        }
    }

    @Test
    public void sparseArrayClonesIndependentlyAndPrintsItself() {
        SparseObjectArray array = new SparseObjectArray();
        assertEquals("{}", array.toString());
        // Keys, values and size are set by hand; only the first size slots are printed.
        array.keys[0] = 3;
        array.values[0] = "x";
        array.keys[1] = 7;
        array.values[1] = array;
        array.size = 2;
        // A value that is the array itself prints as "(this Map)", which keeps toString from
        // recursing.
        assertEquals("{3=x, 7=(this Map)}", array.toString());
        // The clone has its own key and value arrays, so writing to the copy leaves the original
        // untouched.
        SparseObjectArray copy = (SparseObjectArray) array.clone();
        copy.values[0] = "y";
        assertEquals("x", array.values[0]);
        assertNotSame(array.keys, copy.keys);
    }

    private static final class Value implements ClassMapValue {}

    @Test
    public void classKeyedMapFindsEveryEntryUpToEightAndStopsGrowing() {
        Class[] types = {String.class, Integer.class, Long.class, Double.class, Float.class, Short.class, Byte.class, Character.class};
        Value[] values = new Value[8];
        ClassMapEntry[] first = new ClassMapEntry[3];
        for (int i = 0; i < 8; i++) values[i] = new Value();
        for (int i = 0; i < 3; i++) first[i] = new ClassMapEntry(types[i], values[i]);
        ClassMap map = new ClassKeyedMap(null, first);
        for (int i = 3; i < 8; i++) {
            // with returns a new map and leaves the old one unchanged, since the old map still
            // lacks the new key.
            ClassMap grown = map.with(types[i], values[i]);
            assertNull(map.get(types[i]));
            map = grown;
            for (int j = 0; j <= i; j++) assertSame(values[j], map.get(types[j]));
        }
        // Once eight entries are held, with returns the same map and the ninth entry is not
        // stored.
        assertSame(map, map.with(Boolean.class, new Value()));
        assertNull(map.get(Boolean.class));
    }

    @Test
    public void toStringFormatterFormatsEntriesAndFilterNames() {
        // Array values are printed as their element list, other values with their own toString,
        // with " : " between key and value.
        assertEquals("k : [a, b]", ToStringFormatter.ENTRY_FORMATTER.apply(new AbstractMap.SimpleEntry<>("k", new String[]{"a", "b"})));
        assertEquals("n : 5", ToStringFormatter.ENTRY_FORMATTER.apply(new AbstractMap.SimpleEntry<>("n", 5)));
        RequestFilter filter = new NetworkFilter();
        // The class-name formatter gives the simple name of the filter's class.
        assertEquals("NetworkFilter", ToStringFormatter.CLASS_NAME_FORMATTER.apply(filter));
    }

    private static final class NetworkFilter implements RequestFilter {
        public boolean accepts(FilterTarget url) { return true; }
        public boolean rejects(FilterTarget url) { return false; }
        public FilterResult createHandler(FilterRequest request) { return null; }
    }

    @Test
    public void booleanHolderPrintsItsValue() {
        // A new holder prints false.
        BooleanHolder holder = new BooleanHolder();
        assertEquals("false", holder.toString());
        holder.value = true;
        assertEquals("true", holder.toString());
    }
}
