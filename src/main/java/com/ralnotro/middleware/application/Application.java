package com.ralnotro.middleware.application;

import com.ralnotro.middleware.StatusCode;
import com.ralnotro.middleware.monitor.MonitorService;
import com.ralnotro.middleware.service.IService;
import com.ralnotro.middleware.service.RouterService;
import com.ralnotro.middleware.service.RouterServiceType;
import com.ralnotro.middleware.service.UDPRouterService;
import com.ralnotro.middleware.system.ActivSystem;
import com.ralnotro.middleware.system.IHeapMessageFactory;
import com.ralnotro.middleware.system.ManagedEndPoint;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Represents an instance of the application
 */
public class Application {

    /**
     * Retrieve the instance of RouterService
     * @return RouterService
     */
    public IService getRouterService() {
        return routerService;
    }

    private ManagedEndPoint managedEndPoint;
    private IService routerService;

    private final Settings settings;

    /**
     * Taken from idGenerator.incrementAndGet(), so the first application in the process gets 1 and
     * each later one a higher value.
     */
    private int applicationId;

    /**
     * Gets the applicationId.
     * the applicationId is a unique identifier of the application within this process.
     * @return  applicationId.
     */
    public int getApplicationId() {
        return applicationId;
    }

    /**
     * field to generate a new, per class instance, application id
     */
    private static AtomicInteger idGenerator = new AtomicInteger(0);

    /**
     * Returned directly by getMonitorServices(); callers add to this list, and postDiesToThreads
     * terminates every entry and then empties it.
     */
    private final List<MonitorService> monitorServices = new ArrayList<>();

    /**
     * Gets the monitorServices.
     * If a new monitor is defined that requires a new service, it must be added to this list.
     * @return  monitorServices.
     */
    public List<MonitorService> getMonitorServices() {
        return monitorServices;
    }

    /**
     * default number of slots in the callback queue when no queue size is given
     */
    public static final int CALLBACK_QUEUE_SIZE = 200000;


    /**
     * Create an instance of application.
     * This constructor uses the default number of slots (CALLBACK_QUEUE_SIZE) in the callback queue
     * @param settings Object containing  the application settings
     */
    public Application(Settings settings) {
        this(settings, CALLBACK_QUEUE_SIZE, RouterServiceType.TCP);
    }


    /**
     * Create an instance of application
     * This constructor uses the default number of slots (CALLBACK_QUEUE_SIZE) in the callback queue
     * @param settings Object containing  the application settings & ServiceType to initiate
     */
    public Application(Settings settings, RouterServiceType routerServiceType) {
        this(settings, CALLBACK_QUEUE_SIZE, routerServiceType);
    }

    /**
     * Create an instance of an application
     * @param settings Object containing  the application settings
     * @param queueSize system setting to define the amount of slots in the callback queue
     */
    public Application(Settings settings, int queueSize) {
        this(settings, queueSize, RouterServiceType.TCP);

    }

    /**
     * Create an instance of an application
     * @param settings Object containing  the application settings
     * @param queueSize system setting to define the amount of slots in the callback queue
     * @param routerServiceType The type of routerService to represent.
     */
    public Application(Settings settings, int queueSize, RouterServiceType routerServiceType) {
        // Set the applicationId to a new id.
        this.applicationId = idGenerator.incrementAndGet();
        this.settings = settings;
        // The end point is created with this application's id before the router service is built,
        // so the router service constructor can already reach it through getManagedEndPoint().
        this.managedEndPoint = ActivSystem.getInstance().createManagedEndPoint(null, false, getApplicationId(), queueSize);

        // Any other router service type leaves routerService null, which postDiesToThreads checks
        // for.
        if(routerServiceType == RouterServiceType.TCP) {
            // Create an instance of  routerService if routerServiceType is TCP
            this.routerService = new RouterService(this);
        }
        else if(routerServiceType == RouterServiceType.UDP) {
            // Create an instance of  UDPRouterService if routerServiceType is UDP
            this.routerService = new UDPRouterService(this);
        }


    }


    /**
     * Run the managed end point on the application
     */
    public void run(){
        managedEndPoint.run();
    }


    /**
     * Start the managed end point on the application
     */
    public void startThread(){
        managedEndPoint.startThread();
    }

    private boolean isTerminated = false;

    /**
     * isTerminated getter
     * @return true if the termination process was initiated such as calling the postDies methods
     */
    public boolean isTerminated() {
        return isTerminated;
    }

    /**
     * Post die message to all threads.
     */
    public void postDiesToThreads() {
        if (routerService != null) {
            routerService.terminate();
        }

        // The router service is stopped first. Then the flag is set, waiting threads are
        // interrupted with STATUS_CODE_INTERRUPTED and die messages are posted, all scoped to this
        // application id.
        isTerminated = true;
        ActivSystem.getInstance().interruptWaitingThreads(StatusCode.STATUS_CODE_INTERRUPTED, this.getApplicationId());
        ActivSystem.getInstance().postDiesToThreads(this.getApplicationId());
        for (MonitorService monitorService : monitorServices) {
            monitorService.terminate();
        }
        // Clearing means a repeated call terminates no monitor twice, though the router service is
        // terminated again.
        monitorServices.clear();
    }


    /**
     * Wait for all threads to exit
     */
    public void waitForThreadsToExit(){
        ActivSystem.getInstance().waitForThreadsToExit(this.getApplicationId());
    }


    /**
     * Gets ManagedEndPoint object
     * @return Object storing details of ManagedEndPoint of the application
     */
    public ManagedEndPoint getManagedEndPoint() {
        return managedEndPoint;
    }

    /**
     * Gets Settings object
     * @return Object storing details about application settings
     */
    public Settings getSettings() {
        return settings;
    }

    /**
     * Null until setHeapMessageFactory is called.
     */
    private IHeapMessageFactory heapMessageFactory;

    /**
     * Gets IHeapMessageFactory object
     * @return Object storing details about message factory
     */
    public IHeapMessageFactory getHeapMessageFactory() {
        return heapMessageFactory;
    }

    /**
     * Sets IHeapMessageFactory object
     * @param heapMessageFactory Object storing details about message factory
     */
    public void setHeapMessageFactory(IHeapMessageFactory heapMessageFactory) {
        this.heapMessageFactory = heapMessageFactory;

    }

}
