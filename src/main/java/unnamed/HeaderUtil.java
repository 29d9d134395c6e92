/*
 * Compares two strings ignoring case; two nulls are equal, and null against non-null is not.
 */
package unnamed;

public final class HeaderUtil {
    private HeaderUtil() {}

    public static boolean equalsIgnoreCase(String first, String second) {
        return first == null ? second == null : first.equalsIgnoreCase(second);
    }
}
