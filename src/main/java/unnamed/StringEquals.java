package unnamed;

/**
 * Null-safe equality, and the error for a property read before it was set.
 */
public final class StringEquals {
    private StringEquals() {}

    public static boolean equals(Object first, Object second) {
        return first == null ? second == null : first.equals(second);
    }

    public static void throwUninitialized(String name) {
        throw new IllegalStateException("lateinit property " + name + " has not been initialized");
    }
}
