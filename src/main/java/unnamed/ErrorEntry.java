/*
 * Subclasses apksig's ApkVerificationIssue, passing the issue id and parameters straight to it.
 */
package unnamed;

import com.android.apksig.ApkVerificationIssue;

public final class ErrorEntry extends ApkVerificationIssue {
    public ErrorEntry(int issueId, Object[] params) {
        super(issueId, params);
    }
}
