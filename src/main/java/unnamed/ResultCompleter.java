/*
 * Settles a pending result with a WorkManager SUCCESS state or a failure cause.
 */
package unnamed;

import androidx.work.Operation;

public interface ResultCompleter {
    void complete(Operation.State.SUCCESS result);

    void fail(Throwable error);
}
