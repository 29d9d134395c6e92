package unnamed;

/**
 * Small text checks shared by the clients.
 */
public final class TextUtil {
    private TextUtil() {}

    /** Drops leading and trailing whitespace. */
    public static CharSequence trim(CharSequence text) {
        int start = 0;
        int end = text.length();
        while (start < end && Character.isWhitespace(text.charAt(start))) start++;
        while (end > start && Character.isWhitespace(text.charAt(end - 1))) end--;
        return text.subSequence(start, end);
    }

    public static boolean isBlank(CharSequence text) {
        return trim(text).length() == 0;
    }

    public static boolean contains(CharSequence text, CharSequence part) {
        return text.toString().contains(part);
    }

    /** The mask carries default-argument bits and does not change the search. */
    public static int indexOf(char value, int mask, String text) {
        return text.indexOf(value);
    }

    /** The first n characters, or the whole text when it is shorter. */
    public static String truncate(int n, String text) {
        return text.length() <= n ? text : text.substring(0, n);
    }
}
