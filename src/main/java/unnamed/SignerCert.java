package unnamed;

import com.android.apksig.internal.util.GuaranteedEncodedFormX509Certificate;

import java.security.cert.X509Certificate;

/**
 * A signer's certificate that keeps the exact encoded bytes it was read from.
 */
public final class SignerCert extends GuaranteedEncodedFormX509Certificate {
    public final X509Certificate certificate;

    public SignerCert(X509Certificate certificate, byte[] encoded) {
        super(certificate, encoded);
        this.certificate = certificate;
    }
}
