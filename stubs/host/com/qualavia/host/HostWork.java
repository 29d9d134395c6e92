// Stand-in for the scheduling part of the phone's WorkManager: WorkManager itself runs for real,
// but its workers are not started on their own. runEnqueued starts the enqueued update download,
// with the input it was enqueued with, the way WorkManager would once its constraints are met, and
// records how the worker ended in WorkManager's database.
package com.qualavia.host;

import android.content.Context;

import androidx.work.Configuration;
import androidx.work.ListenableWorker;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkerParameters;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.WorkManagerImplExtKt;
import androidx.work.impl.model.WorkSpec;
import androidx.work.impl.model.WorkSpecDao;
import androidx.work.impl.utils.futures.SettableFuture;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import com.qualavia.capture.UpdateDownloadWorker;

import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kotlin.coroutines.EmptyCoroutineContext;

public final class HostWork {
    private HostWork() {}

    /** A fresh WorkManager for the given phone. */
    public static void initialize(Context context) {
        WorkManagerImpl.setDelegate(WorkManagerImplExtKt.createWorkManager(context, new Configuration.Builder()
                .setTaskExecutor(Executors.newSingleThreadExecutor())
                .setExecutor(task -> { })
                .build()));
    }

    /**
     * Runs the enqueued "client-update" work once, on this thread; a success or failure then marks
     * the work finished, so that a later request under the same name is no longer held back by it.
     */
    public static ListenableWorker.Result runEnqueued(Context context) throws Exception {
        List<WorkInfo> work = WorkManager.getInstance(context).getWorkInfosForUniqueWork("client-update").get();
        String id = work.get(work.size() - 1).getId().toString();
        WorkSpecDao specs = WorkManagerImpl.getInstance(context).getWorkDatabase().workSpecDao();
        ExecutorService database = Executors.newSingleThreadExecutor();
        WorkSpec spec = database.submit(() -> specs.getWorkSpec(id)).get();
        ListenableWorker.Result result = worker(context, spec.input).doWork();
        if (!(result instanceof ListenableWorker.Result.Retry)) {
            database.submit(() -> {
                specs.setState(result instanceof ListenableWorker.Result.Success ? WorkInfo.State.SUCCEEDED
                        : WorkInfo.State.FAILED, id);
                specs.setOutput(id, result.getOutputData());
            }).get();
        }
        database.shutdown();
        return result;
    }

    /** The update worker with the given input, as WorkManager would create it. */
    public static UpdateDownloadWorker worker(Context context, androidx.work.Data input) {
        WorkerParameters parameters = new WorkerParameters(UUID.randomUUID(), input, Collections.emptyList(),
                new WorkerParameters.RuntimeExtras(), 0, 0, Runnable::run, EmptyCoroutineContext.INSTANCE,
                new WorkManagerTaskExecutor(Runnable::run), new Configuration.Builder().build().getWorkerFactory(),
                (ctx, id, data) -> done(), (ctx, id, info) -> done());
        return new UpdateDownloadWorker(context, parameters);
    }

    private static SettableFuture<Void> done() {
        SettableFuture<Void> future = SettableFuture.create();
        future.set(null);
        return future;
    }
}
