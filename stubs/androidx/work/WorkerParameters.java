package androidx.work;

/**
 * Stand-in for AndroidX WorkManager's WorkerParameters: what WorkManager hands a worker it creates.
 */
public final class WorkerParameters {
    WorkerParameters() {
    }
}
