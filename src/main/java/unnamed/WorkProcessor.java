package unnamed;

import java.util.ArrayList;

/**
 * The lock and the execution listeners that are told when a work item ends.
 */
public final class WorkProcessor {
    public final Object lock = new Object();
    public final ArrayList listeners = new ArrayList();
}
