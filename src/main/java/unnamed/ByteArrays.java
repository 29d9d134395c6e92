/*
 * Copies bytes[from, to) into a new array, padding with zeros past the end of the source.
 */
package unnamed;

import java.util.Arrays;

public final class ByteArrays {
    private ByteArrays() {}

    public static byte[] copyOfRange(byte[] bytes, int from, int to) {
        return Arrays.copyOfRange(bytes, from, to);
    }
}
