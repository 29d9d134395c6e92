/*
 * Maps a Class to a ClassMapValue through a small array of three to eight entries, compared by
 * reference identity. get checks the first three slots, then checks from the highest slot down to
 * slot 3. with builds a new map holding one more entry, until the array reaches eight entries.
 */
package unnamed;

import java.util.Arrays;

public final class ClassKeyedMap extends ClassMap {
    public final ClassMapEntry[] entries;

    /**
     * The entries come only from additionalEntries; with passes an array that already holds the
     * old entries plus the new one.
     */
    public ClassKeyedMap(ClassMap other, ClassMapEntry[] additionalEntries) {
        super();
        entries = additionalEntries;
    }

    @Override
    public final ClassMapValue get(Class type) {
        // This method needs at least three entries, because slots 0 to 2 are read without any
        // length check.
        int numEntries = entries.length;
        ClassMapEntry lastEntry;
        lastEntry = entries[0];
        if (lastEntry.type == type) {
            return lastEntry.value;
        }
        lastEntry = entries[1];
        if (lastEntry.type == type) {
            return lastEntry.value;
        }
        lastEntry = entries[2];
        if (lastEntry.type == type) {
            return lastEntry.value;
        }
        // The cases fall through, so a six-entry map next checks slots 5, 4 and 3. A three-entry
        // map skips the switch, and a key that no slot holds returns null.
        switch(numEntries){
            case 8:
                {
                    lastEntry = entries[7];
                    if (lastEntry.type == type) {
                        return lastEntry.value;
                    }
                }
            
            case 7:
                {
                    lastEntry = entries[6];
                    if (lastEntry.type == type) {
                        return lastEntry.value;
                    }
                }
            
            case 6:
                {
                    lastEntry = entries[5];
                    if (lastEntry.type == type) {
                        return lastEntry.value;
                    }
                }
            
            case 5:
                {
                    lastEntry = entries[4];
                    if (lastEntry.type == type) {
                        return lastEntry.value;
                    }
                }
            
            case 4:
                {
                    lastEntry = entries[3];
                    if (lastEntry.type == type) {
                        return lastEntry.value;
                    }
                }
            
        }
        return null;
    }

    @Override
    public final ClassMap with(Class key, ClassMapValue valueParam) {
        // At eight entries the map is returned unchanged and the new pair is not stored. Otherwise
        // a key that is already present is appended again. get then returns the earlier copy if it
        // sits in slots 0 to 2, and the newest copy otherwise.
        int size = entries.length;
        if (size == 8) {
            return this;
        }
        ClassMapEntry[] newEntries = Arrays.copyOf(entries, size + 1);
        newEntries[size] = new ClassMapEntry(key, valueParam);
        return new ClassKeyedMap(this, newEntries);
    }
}
