/*
 * A Closeable writer contract with one write method for each kind of value: int, byte range,
 * string, double and long.
 */
package unnamed;

import java.io.Closeable;

public interface BinaryLogWriter extends Closeable {

    void writeInt(int numBytes);

    void writeBytes(byte[] buffer, int len);

    void writeString(int pos, String value);

    void writeDouble(int pos, double value);

    void writeLong(int pos, long value);
}
