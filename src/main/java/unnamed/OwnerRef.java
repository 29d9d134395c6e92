/*
 * Holds the host weakly, so it can still be collected while referenced here.
 */
package unnamed;

import java.lang.ref.WeakReference;

public final class OwnerRef {
    public WeakReference hostRef;
}
