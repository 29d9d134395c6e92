package unnamed;

public final class StringConcat {
    private StringConcat() {}

    /** The prefix followed by the value. */
    public static String concat(int value, String prefix) {
        return prefix + value;
    }
}
