/*
 * Keeps entries in two parallel arrays, where keys[i] pairs with values[i] for every i below
 * length. Lookups scan linearly with Objects.equals, so null keys and values are allowed and each
 * search costs time proportional to length. put either replaces a value in place or appends. Every
 * mutator calls checkMutable first, so once readOnly is set, put, removeAt and clear throw
 * UnsupportedOperationException.
 */
package unnamed;

import java.util.Arrays;
import java.util.Objects;

/**
 * An insertion-ordered map kept in parallel key and value arrays; removal closes the gap.
 */
public final class IndexedMap {
    public Object[] keys = new Object[8];
    public Object[] values = new Object[8];
    public int length;
    public boolean readOnly;

    public void checkMutable() {
        if (readOnly) throw new UnsupportedOperationException();
    }

    public int indexOfKey(Object key) {
        for (int i = 0; i < length; i++) if (Objects.equals(keys[i], key)) return i;
        return -1;
    }

    public int indexOfValue(Object value) {
        for (int i = 0; i < length; i++) if (Objects.equals(values[i], value)) return i;
        return -1;
    }

    public Object put(Object key, Object value) {
        checkMutable();
        int index = indexOfKey(key);
        if (index >= 0) {
            Object old = values[index];
            values[index] = value;
            return old;
        }
        // Capacity starts at 8 and doubles when full: the ninth distinct key grows both arrays to
        // 16.
        if (length == keys.length) {
            keys = Arrays.copyOf(keys, length * 2);
            values = Arrays.copyOf(values, length * 2);
        }
        keys[length] = key;
        values[length++] = value;
        return null;
    }

    public void removeAt(int index) {
        checkMutable();
        System.arraycopy(keys, index + 1, keys, index, length - index - 1);
        System.arraycopy(values, index + 1, values, index, length - index - 1);
        length--;
        // Nulling the vacated last slot drops the reference, so the map stops holding it.
        keys[length] = null;
        values[length] = null;
    }

    public void clear() {
        checkMutable();
        Arrays.fill(keys, 0, length, null);
        Arrays.fill(values, 0, length, null);
        length = 0;
    }

    public boolean containsValue(Object value) {
        return indexOfValue(value) >= 0;
    }

    public boolean isEmpty() {
        return length == 0;
    }
}
