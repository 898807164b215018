package androidx.work;

import android.content.Context;

/**
 * Stand-in for AndroidX WorkManager's Worker (served only as an AAR): WorkManager creates it with
 * the application context and runs doWork() off the main thread.
 */
public abstract class Worker {
    private final Context context;

    public Worker(Context context, WorkerParameters params) {
        this.context = context.getApplicationContext();
    }

    public final Context getApplicationContext() {
        return context;
    }

    public abstract Result doWork();

    /** The outcome of doWork(). */
    public static final class Result {
        private Result() {
        }

        public static Result success() {
            return new Result();
        }

        public static Result failure() {
            return new Result();
        }
    }
}
