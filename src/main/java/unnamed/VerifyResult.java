package unnamed;

import java.security.cert.X509Certificate;
import java.util.ArrayList;

/**
 * What verifying one source stamp signer found: its certificates, the lineage's certificates,
 * and the issues, by ApkVerificationIssue id.
 */
public final class VerifyResult {
    public final ArrayList<X509Certificate> certificates = new ArrayList<>();
    public final ArrayList<X509Certificate> lineage = new ArrayList<>();
    public final ArrayList<ErrorEntry> warnings = new ArrayList<>();
    public final ArrayList<ErrorEntry> errors = new ArrayList<>();
    /** Set by a caller that needs no further checks. */
    public boolean complete;

    public void addError(int issueId, Object... params) {
        errors.add(new ErrorEntry(issueId, params));
    }

    public boolean hasErrors() {
        return !errors.isEmpty();
    }

    public boolean isComplete() {
        return complete;
    }
}
