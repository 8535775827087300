// Stand-in for the host platform: its pool of background threads. The work runs on another
// thread and is not waited for; the shell waits for the pool to be idle before its next command,
// as a user's next request comes after the background work.
package kd.bos.threads;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class ThreadPools {
    private static final Log log = LogFactory.getLog(ThreadPools.class);
    private static final ExecutorService POOL = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "background");
        t.setDaemon(true);
        return t;
    });
    private static Future<?> last;

    private ThreadPools() {
    }

    /** Runs the task in the background once; a failure is logged. */
    public static synchronized void executeOnce(String taskName, Runnable task) {
        last = POOL.submit(() -> {
            try {
                task.run();
            } catch (RuntimeException e) {
                log.error("Background task {} failed: {}", taskName, e.getMessage());
            }
        });
    }

    /** Waits until the tasks given so far have run. */
    public static void awaitIdle() {
        Future<?> f;
        synchronized (ThreadPools.class) {
            f = last;
        }
        if (f == null) {
            return;
        }
        try {
            f.get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (java.util.concurrent.ExecutionException e) {
            // logged by the task itself
        }
    }
}
