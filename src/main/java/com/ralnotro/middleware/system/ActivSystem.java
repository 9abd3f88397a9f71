/*
 * A process-wide singleton that registers every ManagedEndPoint under its application id and
 * drives their shutdown one application at a time. waitForThreadsToExit must follow
 * postDiesToThreads, since each join returns only once a started thread has taken a die. The
 * application's entry is dropped only after every join. All map access holds this object's lock,
 * but each bulk operation iterates a copy taken under it, so the posting and joining happen
 * without the lock.
 */
package com.ralnotro.middleware.system;

import com.ralnotro.middleware.StatusCode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The system of this process: keeps the managed end points, and so their threads, per application id.
 */
public class ActivSystem {

    private static final ActivSystem instance = new ActivSystem();

    /**
     * Keyed by application id; an id is present from its first created end point until
     * waitForThreadsToExit completes.
     */
    private final Map<Integer, List<ManagedEndPoint>> managedEndPoints = new HashMap<>();

    private ActivSystem() {
    }

    /**
     * Gets the system of this process.
     * @return ActivSystem
     */
    public static ActivSystem getInstance() {
        return instance;
    }

    /**
     * Creates an end point and keeps it under the application id.
     * @param name name of the end point's thread; null names it after the application id
     * @param startThread true to start the end point's thread at once
     * @param applicationId id of the application the end point belongs to
     * @param queueSize number of slots in the end point's callback queue
     * @return the end point
     */
    public synchronized ManagedEndPoint createManagedEndPoint(String name, boolean startThread, int applicationId, int queueSize) {
        ManagedEndPoint managedEndPoint = new ManagedEndPoint(name, applicationId, queueSize);
        // Several end points may share one application id, and they are kept in creation order.
        managedEndPoints.computeIfAbsent(applicationId, id -> new ArrayList<>()).add(managedEndPoint);
        if (startThread) {
            // When false, the end point has no thread and runs only if someone calls its run();
            // waitForThreadsToExit skips it.
            managedEndPoint.startThread();
        }
        return managedEndPoint;
    }

    /**
     * Makes every post waiting on a full queue of the application's end points fail.
     * @param statusCode status code the waiting posts fail with
     * @param applicationId the application id
     */
    public void interruptWaitingThreads(StatusCode statusCode, int applicationId) {
        for (ManagedEndPoint managedEndPoint : getManagedEndPoints(applicationId)) {
            managedEndPoint.interruptWaitingThreads(statusCode);
        }
    }

    /**
     * Posts a die to each of the application's end points.
     * @param applicationId the application id
     */
    public void postDiesToThreads(int applicationId) {
        for (ManagedEndPoint managedEndPoint : getManagedEndPoints(applicationId)) {
            managedEndPoint.postDie();
        }
    }

    /**
     * Waits for the threads of the application's end points to end, then forgets the end points.
     * @param applicationId the application id
     */
    public void waitForThreadsToExit(int applicationId) {
        try {
            for (ManagedEndPoint managedEndPoint : getManagedEndPoints(applicationId)) {
                managedEndPoint.waitForThreadToExit();
            }
        }
        catch (InterruptedException e) {
            // On interrupt, the flag is restored and the entry stays registered, so a later call
            // can wait again.
            Thread.currentThread().interrupt();
            return;
        }
        synchronized (this) {
            managedEndPoints.remove(applicationId);
        }
    }

    private synchronized List<ManagedEndPoint> getManagedEndPoints(int applicationId) {
        List<ManagedEndPoint> applicationEndPoints = managedEndPoints.get(applicationId);
        // Returns a copy, so callers iterate outside the lock and a concurrent
        // createManagedEndPoint cannot disturb the loop. An unknown id gives an empty list, and
        // the bulk methods then do nothing.
        return applicationEndPoints == null ? new ArrayList<>() : new ArrayList<>(applicationEndPoints);
    }
}
