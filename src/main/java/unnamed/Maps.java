/*
 * Exposes Collections.emptyMap as one shared, raw, immutable empty Map.
 */
package unnamed;

import java.util.Collections;
import java.util.Map;

public final class Maps {
    private Maps() {}

    @SuppressWarnings("rawtypes")
    public static final Map EMPTY = Collections.emptyMap();
}
