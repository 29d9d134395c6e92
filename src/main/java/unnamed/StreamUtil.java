/*
 * Reads a Reader fully into a String in 8192-character chunks; the reader is not closed here.
 */
package unnamed;

import java.io.IOException;
import java.io.Reader;

public final class StreamUtil {
    private StreamUtil() {}

    /** Reads the reader to its end. */
    public static String readText(Reader reader) throws IOException {
        StringBuilder text = new StringBuilder();
        char[] buffer = new char[8192];
        int read;
        // read returns -1 at the end of the stream; a zero-length read appends nothing and the
        // loop continues.
        while ((read = reader.read(buffer)) >= 0) {
            text.append(buffer, 0, read);
        }
        return text.toString();
    }
}
