/*
 * JUnit tests for CaptureHelper's source-stamp checks. The helpers build little-endian,
 * length-prefixed byte structures by hand, signed with ReleaseApk.APP's key and certificate.
 * verify feeds one signer to parseSignerInfo along with a content digest keyed by algorithm id and
 * an expected certificate digest, then returns the issues it recorded. The tests check the issue
 * ids reported for a good stamp, a wrong certificate digest, a broken signature, unknown
 * algorithms only, and a malformed lineage block.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.qualavia.host.ReleaseApk;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.HashMap;

import org.junit.Test;

/** The source stamp signer steps, on a stamp block built here with a fresh RSA key and certificate. */
public class SourceStampTest {
    /**
     * Signature algorithm id used both as the content-digest key and in each signature record.
     */
    private static final int RSA_PKCS1_SHA256 = 0x0103;
    private static final X509Certificate certificate = ReleaseApk.APP.certificate;
    private static final PrivateKey key = ReleaseApk.APP.key;

    /**
     * Writes a 4-byte little-endian total length and then the parts; parts of 3 and 5 bytes give
     * 12 bytes starting with 8.
     */
    private static ByteBuffer prefixed(byte[]... parts) {
        int length = 0;
        for (byte[] part : parts) length += part.length;
        ByteBuffer buffer = ByteBuffer.allocate(4 + length).order(ByteOrder.LITTLE_ENDIAN);
        buffer.putInt(length);
        for (byte[] part : parts) buffer.put(part);
        return buffer;
    }

    private static byte[] bytes(ByteBuffer buffer) {
        // Valid only for heap buffers of exactly the written size, as prefixed and intLe make
        // them, since it returns the whole backing array.
        return buffer.array();
    }

    private static byte[] intLe(int value) {
        return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(value).array();
    }

    /** A signer: its certificate, and per digest algorithm the signatures over that digest. */
    private static ByteBuffer signer(byte[] digest, boolean corrupt) throws Exception {
        Signature rsa = Signature.getInstance("SHA256withRSA");
        rsa.initSign(key);
        rsa.update(digest);
        byte[] signature = rsa.sign();
        // Flipping one bit of the signature keeps the layout valid while the signature no longer
        // checks.
        if (corrupt) signature[0] ^= 1;
        // Nesting, inside out: the signature is prefixed, then put after its algorithm id and
        // prefixed again. The same wrapping is done once more for the digest entry, and the signer
        // is the prefixed certificate followed by the prefixed digest entry.
        byte[] signatureRecord = bytes(prefixed(intLe(RSA_PKCS1_SHA256), bytes(prefixed(signature))));
        byte[] digestEntry = bytes(prefixed(intLe(RSA_PKCS1_SHA256), bytes(prefixed(signatureRecord))));
        return ByteBuffer.wrap(concat(bytes(prefixed(certificate.getEncoded())), bytes(prefixed(digestEntry))))
                .order(ByteOrder.LITTLE_ENDIAN);
    }

    private static byte[] concat(byte[] first, byte[] second) {
        byte[] all = new byte[first.length + second.length];
        System.arraycopy(first, 0, all, 0, first.length);
        System.arraycopy(second, 0, all, first.length, second.length);
        return all;
    }

    private static VerifyResult verify(boolean corrupt, byte[] expectedCertDigest) throws Exception {
        // The signer signs this digest, and the same digest is registered under the algorithm id,
        // so the two agree unless the signature is corrupted.
        byte[] digest = MessageDigest.getInstance("SHA-256").digest("apk contents".getBytes());
        HashMap<Integer, byte[]> contentDigests = new HashMap<>();
        contentDigests.put(RSA_PKCS1_SHA256, digest);
        VerifyResult result = new VerifyResult();
        CaptureHelper.parseSignerInfo(signer(digest, corrupt), CertificateFactory.getInstance("X.509"), result,
                contentDigests, expectedCertDigest, 28);
        return result;
    }

    @Test
    public void aMatchingStampVerifies() throws Exception {
        // The expected certificate digest is the SHA-256 of the encoded certificate.
        VerifyResult result = verify(false, MessageDigest.getInstance("SHA-256").digest(certificate.getEncoded()));
        assertFalse(result.errors.toString(), result.hasErrors());
        assertEquals(certificate, result.certificates.get(0));
    }

    @Test
    public void aWrongCertificateDigestIsError27() throws Exception {
        // Any expected digest other than the certificate's SHA-256 is reported as issue 27.
        VerifyResult result = verify(false, new byte[32]);
        assertEquals(27, result.errors.get(0).getIssueId());
    }

    @Test
    public void aBadSignatureIsError21() throws Exception {
        VerifyResult result = verify(true, MessageDigest.getInstance("SHA-256").digest(certificate.getEncoded()));
        assertEquals(21, result.errors.get(0).getIssueId());
    }

    @Test
    public void signaturesWithOnlyUnknownAlgorithmsAreError17() throws Exception {
        VerifyResult result = new VerifyResult();
        // One record with an algorithm id that is not recognised and a 4-byte payload.
        ByteBuffer signatures = ByteBuffer.wrap(bytes(prefixed(intLe(0x7777), bytes(prefixed(new byte[4])))))
                .order(ByteOrder.LITTLE_ENDIAN);
        CaptureHelper.verifySignatures(new byte[32], 28, new SignerCert(certificate, certificate.getEncoded()), signatures, result);
        // The unrecognised algorithm is recorded as warning 19; having no usable signature is then
        // error 17.
        assertEquals(19, result.warnings.get(0).getIssueId());
        assertEquals(17, result.errors.get(0).getIssueId());
    }

    @Test
    public void aMalformedLineageIsError33() {
        VerifyResult result = new VerifyResult();
        // Two bytes are too few to parse as a lineage, which is reported as error 33.
        CaptureHelper.parseSignerBlock(new byte[]{1, 2}, null, result);
        assertTrue(result.hasErrors());
        assertEquals(33, result.errors.get(0).getIssueId());
    }
}
