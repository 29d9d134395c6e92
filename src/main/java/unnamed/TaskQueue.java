/*
 * Wraps each task in a kind-1 PairTaskRunnable, which calls runNext in finally, so the next queued
 * task starts only after the current one ends.
 */
package unnamed;

import java.util.ArrayDeque;
import java.util.concurrent.Executor;

/**
 * Runs tasks one at a time, in the order given, on another executor.
 */
public final class TaskQueue implements Executor {
    public final Executor executor;
    public final ArrayDeque<Runnable> tasks = new ArrayDeque<>();
    public Runnable active;

    public TaskQueue(Executor executor) {
        this.executor = executor;
    }

    @Override
    public synchronized void execute(Runnable task) {
        tasks.offer(new PairTaskRunnable(1, this, task));
        // active stays non-null while a task is submitted or running, so only an idle queue starts
        // a task from here.
        if (active == null) {
            runNext();
        }
    }

    public synchronized void runNext() {
        active = tasks.poll();
        if (active != null) {
            executor.execute(active);
        }
    }
}
