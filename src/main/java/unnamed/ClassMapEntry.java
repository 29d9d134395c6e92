/*
 * Pairs a Class with its ClassMapValue as one entry whose public fields are final.
 */
package unnamed;

public final class ClassMapEntry {
    public final Class type;
    public final ClassMapValue value;

    public ClassMapEntry(Class type, ClassMapValue value) {
        this.type = type;
        this.value = value;
    }
}
