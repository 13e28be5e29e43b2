package at.bravalia.anyline;

/**
 * A worker of the AnylineWorkerThreadPool. It registers itself in the pool under its worker id;
 * once the pool runs it, it does its work step by step until the pool stops it.
 */
public class AnylineWorkerRunnable implements Runnable {
    volatile boolean isRunning;
    volatile boolean stop;

    private final Runnable step;

    /**
     * @param workerId The id under which the pool keeps this worker
     * @param step     One step of the work, run again and again while the worker runs
     */
    public AnylineWorkerRunnable(String workerId, Runnable step) {
        this.step = step;
        AnylineWorkerThreadPool.getInstance().addRunnable(workerId, this);
    }

    @Override
    public void run() {
        isRunning = true;
        // shutDownPool interrupts the pool's threads, which ends the worker too.
        while (!stop && !Thread.currentThread().isInterrupted()) {
            step.run();
        }
        isRunning = false;
    }
}
