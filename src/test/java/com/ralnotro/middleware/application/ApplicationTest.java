/*
 * Exercises Application's end point through its public calls with no router connection. It checks
 * that posts run on the started thread, that dies stop the thread and terminate the monitor
 * services once, and that a post blocked on a full queue either fails with INTERRUPTED when the
 * application stops or goes in once a slot frees. The helpers post from a separate thread and poll
 * until that thread is parked in the wait.
 */
package com.ralnotro.middleware.application;

import com.ralnotro.middleware.StatusCode;
import com.ralnotro.middleware.activbase.MiddlewareException;
import com.ralnotro.middleware.monitor.MonitorService;
import com.ralnotro.middleware.system.ManagedEndPoint;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Each test stops after 10 seconds, so a post or join that never wakes fails the test instead of
 * hanging the run.
 */
@Timeout(10)
class ApplicationTest {

    @TempDir
    Path tempDir;

    /** Names a ServiceLocation.ini that does not exist: no router connection. */
    private Settings settings() {
        Settings settings = new Settings();
        // Inside the temporary directory and never created, so no router connection is made.
        settings.serviceLocationIniFile = tempDir.resolve("ServiceLocation.ini").toString();
        return settings;
    }

    @Test
    void startedThreadRunsPostsAndStopsAfterDiesTerminatingMonitorsOnce() throws Exception {
        Application application = new Application(settings());
        AtomicInteger terminations = new AtomicInteger();
        application.getMonitorServices().add(new MonitorService() {
            @Override
            public void terminate() {
                terminations.incrementAndGet();
            }
        });
        application.startThread();

        CompletableFuture<Thread> ranOn = new CompletableFuture<>();
        application.getManagedEndPoint().post(() -> ranOn.complete(Thread.currentThread()));
        // The callback ran on a thread other than the test's own, the one startThread made.
        assertNotSame(Thread.currentThread(), ranOn.get(5, TimeUnit.SECONDS));

        application.postDiesToThreads();
        // A second postDiesToThreads must not terminate the monitor services again, so the count
        // below stays 1.
        application.postDiesToThreads();
        application.waitForThreadsToExit();
        // The end point thread has ended once waitForThreadsToExit returns.
        assertFalse(ranOn.get().isAlive());
        assertTrue(application.isTerminated());
        assertEquals(1, terminations.get());
    }

    private static CompletableFuture<StatusCode> postOnNewThread(ManagedEndPoint endPoint, Thread[] poster) {
        CompletableFuture<StatusCode> result = new CompletableFuture<>();
        poster[0] = new Thread(() -> {
            try {
                endPoint.post(() -> { });
                result.complete(StatusCode.STATUS_CODE_SUCCESS);
            } catch (MiddlewareException e) {
                result.complete(e.getStatusCode());
            }
        });
        poster[0].start();
        return result;
    }

    private static void awaitWaiting(Thread thread) throws InterruptedException {
        // A thread parked in the post's condition wait reports WAITING.
        while (thread.getState() != Thread.State.WAITING) {
            Thread.sleep(10);
        }
    }

    @Test
    void postToFullQueueWaitsAndFailsInterruptedWhenTheApplicationStops() throws Exception {
        // Queue size 1 and no thread started, so one post fills the queue.
        Application application = new Application(settings(), 1);
        application.getManagedEndPoint().post(() -> { });
        Thread[] poster = new Thread[1];
        CompletableFuture<StatusCode> result = postOnNewThread(application.getManagedEndPoint(), poster);
        awaitWaiting(poster[0]);
        assertFalse(result.isDone());

        application.postDiesToThreads();
        // postDiesToThreads fails the waiting post with INTERRUPTED.
        assertEquals(StatusCode.STATUS_CODE_INTERRUPTED, result.get(5, TimeUnit.SECONDS));
        // The die takes no slot: run() on this thread runs the queued callback and returns.
        application.run();
        application.waitForThreadsToExit();
    }

    @Test
    void postToFullQueueGoesInOnceTheEndPointFreesASlot() throws Exception {
        Application application = new Application(settings(), 1);
        application.startThread();
        CompletableFuture<Void> release = new CompletableFuture<>();
        // The end point takes this one and waits in it; the next one fills the queue.
        application.getManagedEndPoint().post(release::join);
        application.getManagedEndPoint().post(() -> { });
        Thread[] poster = new Thread[1];
        CompletableFuture<StatusCode> result = postOnNewThread(application.getManagedEndPoint(), poster);
        awaitWaiting(poster[0]);

        // The running callback returns and the loop takes the queued one; the freed slot wakes the
        // waiting post, which goes in with SUCCESS.
        release.complete(null);
        assertEquals(StatusCode.STATUS_CODE_SUCCESS, result.get(5, TimeUnit.SECONDS));
        application.postDiesToThreads();
        application.waitForThreadsToExit();
    }
}
