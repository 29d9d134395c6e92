package unnamed;

import com.android.apksig.internal.apk.NoApkSupportedSignaturesException;

/**
 * A NoApkSupportedSignaturesException subtype that carries only a message.
 */
public final class TunnelException extends NoApkSupportedSignaturesException {

    public TunnelException(String message) {
        super(message);
    }

}
