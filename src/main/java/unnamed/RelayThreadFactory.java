/*
 * Creates daemon threads named capture-relay-1, capture-relay-2 and so on, numbered from one
 * shared atomic counter.
 */
package unnamed;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Kind 1 names the relay's daemon threads.
 */
public final class RelayThreadFactory implements ThreadFactory {
    public final int kind;
    public final AtomicInteger count = new AtomicInteger();

    public RelayThreadFactory(int kind) {
        this.kind = kind;
    }

    @Override
    public Thread newThread(Runnable task) {
        Thread thread = new Thread(task, "capture-relay-" + count.incrementAndGet());
        // Daemon threads do not keep the JVM alive once the non-daemon threads end.
        thread.setDaemon(true);
        return thread;
    }
}
