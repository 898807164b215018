package androidx.work;

import android.content.Context;
import android.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for AndroidX WorkManager (served only as an AAR): enqueue creates the request's worker
 * with the application context and runs its doWork() on a background thread, one request after
 * another. Nothing is persisted across process restarts.
 */
public final class WorkManager {
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();

    private final Context context;

    private WorkManager(Context context) {
        this.context = context;
    }

    public static WorkManager getInstance(Context context) {
        return new WorkManager(context.getApplicationContext());
    }

    public void enqueue(OneTimeWorkRequest request) {
        executor.execute(() -> {
            try {
                Worker worker = request.workerClass
                        .getConstructor(Context.class, WorkerParameters.class)
                        .newInstance(context, new WorkerParameters());
                worker.doWork();
            } catch (Throwable e) {
                Log.e("WorkManager", "Work failed: " + request.workerClass.getName(), e);
            }
        });
    }
}
