/*
 * Small byte helpers for reading APK signing data: a big-endian unsigned short reader, plus thin
 * wrappers over the apksig library's length-prefixed readers and its signature selection.
 */
package unnamed;

import com.android.apksig.apk.ApkFormatException;
import com.android.apksig.internal.apk.ApkSigningBlockUtilsLite;
import com.android.apksig.internal.apk.NoApkSupportedSignaturesException;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public final class ByteReader {
    private ByteReader() {}

    /** The big-endian unsigned 16-bit value at offset. */
    public static int readUnsignedShort(byte[] bytes, int offset) {
        // Masking with 0xff stops sign extension: the bytes 0x12, 0x34 give 0x1234 (4660), and
        // 0xff, 0xff give 65535, not -1.
        return ((bytes[offset] & 0xff) << 8) | (bytes[offset + 1] & 0xff);
    }

    public static ByteBuffer getLengthPrefixedSlice(ByteBuffer source) throws ApkFormatException {
        return ApkSigningBlockUtilsLite.getLengthPrefixedSlice(source);
    }

    public static byte[] readLengthPrefixedBytes(ByteBuffer source) throws ApkFormatException {
        return ApkSigningBlockUtilsLite.readLengthPrefixedByteArray(source);
    }

    public static ArrayList<SignatureRecord> getSignaturesToVerify(List<SignatureRecord> signatures, int minSdkVersion,
            int maxSdkVersion, boolean onlyRequireJcaSupport) throws NoApkSupportedSignaturesException {
        // The result is copied into a new ArrayList, which is what callers receive.
        return new ArrayList<>(ApkSigningBlockUtilsLite.getSignaturesToVerify(signatures, minSdkVersion, maxSdkVersion, onlyRequireJcaSupport));
    }
}
