/*
 * One ReentrantLock guards the queue and the interrupt state. notEmpty wakes the run loop when
 * something is queued, and notFull wakes posts when the loop removes a callback or
 * interruptWaitingThreads fires. Callbacks are taken under the lock but run outside it, one at a
 * time and in post order. Only post enforces queueSize; postDie bypasses it, so shutdown can
 * always be queued behind a full queue.
 */
package com.ralnotro.middleware.system;

import com.ralnotro.middleware.StatusCode;
import com.ralnotro.middleware.activbase.MiddlewareException;

import java.util.ArrayDeque;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Consumer;

/**
 * An end point: a bounded queue of callbacks run one after another, on the caller's thread by
 * run() or on a thread of its own by startThread(), until a die is posted.
 * Created by ActivSystem, which keeps it under its application id.
 */
public class ManagedEndPoint {

    /**
     * Queued by postDie; the run loop ends when it takes it.
     */
    private static final Runnable DIE = () -> { };

    private final String name;
    private final int applicationId;
    private final int queueSize;

    /**
     * Unbounded in itself; a die posted to a full queue leaves it holding queueSize + 1 entries.
     */
    private final ArrayDeque<Runnable> queue = new ArrayDeque<>();
    private final ReentrantLock lock = new ReentrantLock();
    private final Condition notEmpty = lock.newCondition();
    private final Condition notFull = lock.newCondition();

    /**
     * Counts the calls to interruptWaitingThreads; a post waiting on a full queue fails when it
     * changes, with interruptStatusCode.
     */
    private long interruptCount;
    private StatusCode interruptStatusCode;

    /**
     * Volatile because startThread sets it while waitForThreadToExit may read it from another
     * thread; it stays null if startThread was never called.
     */
    private volatile Thread thread;

    /**
     * Volatile so that a handler set on another thread is seen by the end point's thread.
     */
    private volatile Consumer<HeapMessage> messageHandler;

    ManagedEndPoint(String name, int applicationId, int queueSize) {
        this.name = name;
        this.applicationId = applicationId;
        this.queueSize = queueSize;
    }

    /**
     * Sets what each message posted by postMessage is handed to, on the end point's thread.
     * @param messageHandler receives the messages; null drops them
     */
    public void setMessageHandler(Consumer<HeapMessage> messageHandler) {
        this.messageHandler = messageHandler;
    }

    /**
     * Queues a callback. While the queue holds queueSize callbacks the post waits for a free slot.
     * @param callback callback to run on the end point's thread
     * @throws MiddlewareException with the status code given to interruptWaitingThreads when that
     *         wakes the waiting post
     */
    public void post(Runnable callback) throws MiddlewareException {
        lock.lock();
        try {
            // Only interrupts after this snapshot make this post fail; a post entering later takes
            // a new snapshot and waits as usual. With queueSize 0, every post waits.
            long interruptCountOnEntry = interruptCount;
            while (queue.size() >= queueSize) {
                // Thread.interrupt does not end this wait; only a notFull signal does.
                notFull.awaitUninterruptibly();
                // Checked on every wakeup, so once interrupted the post fails even if a slot has
                // just become free.
                if (interruptCount != interruptCountOnEntry) {
                    throw new MiddlewareException(interruptStatusCode);
                }
            }
            queue.addLast(callback);
            notEmpty.signal();
        }
        finally {
            lock.unlock();
        }
    }

    /**
     * Queues a message for the message handler.
     * @param message the message
     * @throws MiddlewareException as post does
     */
    public void postMessage(HeapMessage message) throws MiddlewareException {
        post(() -> {
            // Read when the callback runs, not when it is posted, so the handler current at
            // delivery gets the message.
            Consumer<HeapMessage> handler = messageHandler;
            if (handler != null) {
                handler.accept(message);
            }
        });
    }

    /**
     * Runs the queued callbacks on the caller's thread until a die is posted.
     */
    public void run() {
        while (true) {
            Runnable callback;
            lock.lock();
            try {
                while (queue.isEmpty()) {
                    notEmpty.awaitUninterruptibly();
                }
                callback = queue.removeFirst();
                // Each removal frees one slot, so one waiting post is woken; taking a die also
                // signals.
                notFull.signal();
            }
            finally {
                lock.unlock();
            }

            // Compared by identity with the shared DIE; anything queued behind it is never run by
            // this loop.
            if (callback == DIE) {
                return;
            }
            // Runs without the lock, so other threads can post while the callback runs.
            callback.run();
        }
    }

    /**
     * Runs the queued callbacks on a new thread until a die is posted.
     */
    public void startThread() {
        thread = new Thread(this::run, name != null ? name : "ManagedEndPoint-" + applicationId);
        thread.start();
    }

    /**
     * Queues a die behind the callbacks already queued; it takes no slot, so it never waits.
     */
    void postDie() {
        lock.lock();
        try {
            queue.addLast(DIE);
            notEmpty.signal();
        }
        finally {
            lock.unlock();
        }
    }

    /**
     * Makes every post now waiting for a free slot fail with the given status code.
     */
    void interruptWaitingThreads(StatusCode statusCode) {
        lock.lock();
        try {
            interruptStatusCode = statusCode;
            // A counter rather than a flag, so each call fails the posts waiting at that moment
            // and needs no reset.
            ++interruptCount;
            notFull.signalAll();
        }
        finally {
            lock.unlock();
        }
    }

    /**
     * Waits for the thread started by startThread, if any, to end.
     */
    void waitForThreadToExit() throws InterruptedException {
        // Returns at once when no thread was started, even if run() is busy on some caller's
        // thread.
        if (thread != null) {
            thread.join();
        }
    }
}
