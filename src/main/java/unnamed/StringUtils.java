/*
 * Appends base and path to the builder and returns all of its text, earlier contents included.
 */
package unnamed;

public final class StringUtils {
    private StringUtils() {}

    public static String buildUrl(StringBuilder builder, String base, String path) {
        return builder.append(base).append(path).toString();
    }
}
