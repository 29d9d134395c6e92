/*
 * Keeps int keys and Object values in parallel arrays, with size counting how many leading slots
 * are in use. TOMBSTONE is a single shared sentinel object. clone duplicates both arrays, and
 * toString prints the first size pairs.
 */
package unnamed;

public final class SparseObjectArray implements Cloneable {
    public static final Object TOMBSTONE = new Object();
    public int[] keys;
    public Object[] values;
    public int size;

    public SparseObjectArray() {
        // Smallest allocation size in bytes that holds at least 10 ints.
        int exponent = 4;
        int bytes;
        while (true) {
            bytes = 40;
            if (exponent >= 32) {
                break;
            }
            // For exponents 4, 5 and 6 this gives 4, 20 and 52 bytes. 52 is the first value of at
            // least 40, so both arrays get 52 / 4 = 13 slots.
            bytes = (1 << exponent) - 12;
            if (40 <= bytes) {
                break;
            }
            exponent++;
        }
        int n = bytes / 4;
        this.keys = new int[n];
        this.values = new Object[n];
    }

    @Override
    public final Object clone() {
        try {
            SparseObjectArray sparseArray = (SparseObjectArray) super.clone();
            // The arrays are cloned so that writes into either object's arrays stay separate. The
            // value objects themselves are shared, because Object[].clone is shallow.
            sparseArray.keys = this.keys.clone();
            sparseArray.values = this.values.clone();
            return sparseArray;
        } catch (CloneNotSupportedException e) {
            // This cannot happen, since the class implements Cloneable.
            throw new AssertionError(e);
        }
    }

    @Override
    public final String toString() {
        int size = this.size;
        if (size <= 0) {
            return "{}";
        }
        // Presized at 28 characters per entry.
        StringBuilder sbCache = new StringBuilder(size * 28);
        sbCache.append('{');
        for (int i = 0; i < size; ++i) {
            if (i > 0) {
                sbCache.append(", ");
            }
            sbCache.append(keys[i]);
            sbCache.append('=');
            Object value = values[i];
            // A value that is this array itself prints as "(this Map)", which avoids endless
            // recursion into toString.
            if (value != this) {
                sbCache.append(value);
            } else {
                sbCache.append("(this Map)");
            }
        }
        sbCache.append('}');
        return sbCache.toString();
    }
}
