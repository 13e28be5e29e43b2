package at.bravalia.anyline;

import java.util.LinkedHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * ThreadPool holds all active AnylineWorker threads. This is necessary
 * so one can start / resume and pause / stop all workers alltogether (e.g.
 * when AnylineCameraView is paused/resumed)
 */
public class AnylineWorkerThreadPool {

    /**
     * Volatile is needed for the double-checked locking, so other threads see a fully built
     * instance.
     */
    private static volatile AnylineWorkerThreadPool instance;

    /**
     * Private Constructor - "Singleton"
     */
    private AnylineWorkerThreadPool() {
        executor = Executors.newCachedThreadPool();
    }

    /**
     * Get the instance
     * @return the singleton instance
     */
    public static AnylineWorkerThreadPool getInstance() {

        if (instance == null) {
            synchronized (AnylineWorkerThreadPool.class) {
                // The second check inside the lock stops two racing threads from each creating an
                // instance.
                if (instance == null ) {
                    instance = new AnylineWorkerThreadPool();
                }
            }
        }

        return instance;
    }

    /**
     * Static and shared by every instance, and guarded by lock. Insertion order decides the order
     * in which start submits workers.
     */
    static LinkedHashMap<String, AnylineWorkerRunnable> runnables = new LinkedHashMap<>();
    private ExecutorService executor;
    private final Object lock = new Object();

    /**
     * Resumes / starts all stopped workers.
     */
    public void start() {
        synchronized (lock) {
            for (AnylineWorkerRunnable r : runnables.values()) {
                // Only workers not already running are submitted, so none runs twice at once.
                if (!r.isRunning) {
                    r.stop = false;
                    executor.execute(r);
                }
            }
        }
    }

    /**
     * Resumes / starts the worker with the given id.
     * @param workerId id of the worker to start
     */
    final void startWorker(String workerId) {
        synchronized (lock) {
            AnylineWorkerRunnable r = runnables.get(workerId);
            if (r != null) {
                r.stop = false;
                // Unlike start, this submits the worker without checking isRunning.
                executor.execute(r);
            }
        }
    }

    /**
     * Pauses / stops all running workers.
     */
    public void stop() {
        synchronized (lock) {
            for (AnylineWorkerRunnable r : runnables.values()) {
                if (r.isRunning) {
                    // Stopping only sets the flag; no thread is interrupted here.
                    r.stop = true;
                }
            }
        }
    }

    /**
     * Pauses / stops the worker with the given id.
     * @param workerId id of the worker to stop
     */
    final void stopWorker(String workerId) {
        synchronized (lock) {
            AnylineWorkerRunnable r = runnables.get(workerId);
            if (r != null) {
                r.stop = true;
            }
        }
    }

    /**
     * Shutdown the pool.
     */
    public void shutDownPool() {
        synchronized (lock) {
            // The executor is never recreated, so later submissions are rejected after this.
            executor.shutdownNow();
        }
    }

    /**
     * Adds a runnable to the pool
     * @param workerId The workerId used to restart the worker.
     * @param r the runnable
     */
    final void addRunnable(String workerId, AnylineWorkerRunnable r) {
        synchronized (lock) {
            // A duplicate id keeps the first runnable registered; the new one is dropped.
            if (!runnables.containsKey(workerId)) {
                runnables.put(workerId, r);
            }
        }
    }

}
