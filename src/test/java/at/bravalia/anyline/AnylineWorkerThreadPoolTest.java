/*
 * Exercises the singleton worker pool. Workers add themselves by id when constructed, and the test
 * drives the pool through start, stop, a second start and shutdown. It checks each worker's
 * isRunning flag and a counter that each step increments.
 */
package at.bravalia.anyline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

public class AnylineWorkerThreadPoolTest {

    @Test
    public void workersRunStopResumeAndEndWithThePool() throws Exception {
        AtomicInteger frames = new AtomicInteger();
        AtomicInteger results = new AtomicInteger();
        AnylineWorkerRunnable camera = new AnylineWorkerRunnable("camera", frames::incrementAndGet);
        AnylineWorkerRunnable ocr = new AnylineWorkerRunnable("ocr", results::incrementAndGet);
        AnylineWorkerThreadPool pool = AnylineWorkerThreadPool.getInstance();

        pool.start();
        await(() -> camera.isRunning && ocr.isRunning && frames.get() > 0 && results.get() > 0);

        pool.stop();
        await(() -> !camera.isRunning && !ocr.isRunning);
        // The counter must stay put for 50 ms after stop, which shows no step runs once the
        // workers have ended.
        int stoppedAt = frames.get();
        Thread.sleep(50);
        assertEquals(stoppedAt, frames.get());

        // Starting again runs the same registered objects, so the camera counter grows past its
        // stopped value.
        pool.start();
        await(() -> camera.isRunning && frames.get() > stoppedAt);

        pool.shutDownPool();
        await(() -> !camera.isRunning && !ocr.isRunning);
    }

    @Test
    public void aSecondWorkerUnderATakenIdIsDropped() {
        AnylineWorkerRunnable first = new AnylineWorkerRunnable("scanner", () -> { });
        new AnylineWorkerRunnable("scanner", () -> { });

        // The pool's map keeps the first worker under an id; a later one with the same id does not
        // replace it.
        assertSame(first, AnylineWorkerThreadPool.runnables.get("scanner"));
    }

    /**
     * Polls every 10 ms up to 500 times, about five seconds, then asserts once more so a timeout
     * fails the test.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int wait = 0; wait < 500 && !condition.getAsBoolean(); wait++) {
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }
}
