/*
 * Receives WorkManager Operation.State values through a single publish method.
 */
package unnamed;

import androidx.work.Operation;

public interface StatePublisher {
    void publish(Operation.State state);
}
