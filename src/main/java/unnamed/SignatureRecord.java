/*
 * Subclasses apksig's ApkSupportedSignature, passing the algorithm and signature bytes straight to
 * its constructor.
 */
package unnamed;

import com.android.apksig.internal.apk.ApkSupportedSignature;
import com.android.apksig.internal.apk.SignatureAlgorithm;

public final class SignatureRecord extends ApkSupportedSignature {
    public SignatureRecord(SignatureAlgorithm algorithm, byte[] signature) {
        super(algorithm, signature);
    }
}
