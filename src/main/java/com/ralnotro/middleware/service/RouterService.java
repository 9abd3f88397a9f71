/*
 * Reads the router's address from a key=value file, opens a plain socket or HTTP tunnel
 * connection, and decodes incoming bytes with a BMSProtocol into heap messages for the
 * application's end point. The constructor starts everything. When the component reports
 * onConnected, the onRouterConnected hook runs, a daemon read thread starts and, if the interval
 * is positive, heartbeats are scheduled. Outgoing messages and heartbeats share one protocol
 * instance and are serialized by sendLock. With no file, no Router key, or a failed connection
 * attempt, the service stays idle; terminate and onDisconnected stop the heartbeat timer.
 */
package com.ralnotro.middleware.service;

import com.ralnotro.middleware.activbase.MiddlewareException;
import com.ralnotro.middleware.application.Application;
import com.ralnotro.middleware.application.RouterServiceSettings;
import com.ralnotro.middleware.communication.ICommunicationComponent;
import com.ralnotro.middleware.communication.ICommunicationComponentCallback;
import com.ralnotro.middleware.communication.TunnelType;
import com.ralnotro.middleware.communication.ip.BlockingSocketClient;
import com.ralnotro.middleware.communication.ip.HttpT2ASocketClient;
import com.ralnotro.middleware.protocols.BMSProtocol;
import com.ralnotro.middleware.protocols.IEncodingProtocol;
import com.ralnotro.middleware.protocols.IProtocolCallback;
import com.ralnotro.middleware.protocols.ProtocolParams;
import com.ralnotro.middleware.system.HeapMessage;
import com.ralnotro.middleware.system.IHeapMessageFactory;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

/**
 * Connects the application to the router named in its ServiceLocation.ini, sends heartbeats and
 * posts each message the router sends to the application's end point.
 */
public class RouterService implements IService, IProtocolCallback, ICommunicationComponentCallback {

    /**
     * ServiceLocation.ini key of the router's location, "host:port".
     */
    public static final String ROUTER_KEY = "Router";

    /**
     * ServiceLocation.ini key of the tunnel type; HTTP_T2 connects through the HTTP tunnel.
     */
    public static final String TUNNEL_KEY = "Tunnel";

    /**
     * This is handed to initiateConnection, and its unit is whatever the communication component
     * expects.
     */
    private static final int CONNECTION_TIMEOUT = 30000;

    protected final Logger log = Logger.getLogger(RouterService.class.getPackage().getName());

    protected final Application application;

    protected String routerHost;
    protected int routerPort;
    /**
     * Holds the file's remaining entries once Router and Tunnel are removed, passed unchanged to
     * the communication component.
     */
    protected Map<String, String> parameterMap;

    /**
     * Stays null when no router is configured; only terminate checks for that.
     */
    private ICommunicationComponent communicationComponent;
    private BMSProtocol protocol;
    /**
     * Held while encoding and sending, so a heartbeat from the timer thread cannot mix its bytes
     * with a message's buffers, and only one thread at a time uses the protocol's encoding.
     */
    private final Object sendLock = new Object();
    /**
     * Reused for every heartbeat, sized to the protocol's largest link-level message, and only
     * touched under sendLock.
     */
    private final byte[] heartbeatBuffer = new byte[BMSProtocol.MAX_SERIALIZED_LINK_LEVEL_MESSAGE_SIZE];
    /**
     * Volatile because it is set in onConnected and read by stopHeartbeats, which may run on
     * another thread.
     */
    private volatile ScheduledExecutorService heartbeatTimer;

    /**
     * Connects to the router named by the file Settings.serviceLocationIniFile; without that file
     * there is no connection.
     * @param application the application the messages are posted to
     */
    public RouterService(Application application) {
        this.application = application;

        String serviceLocationIniFile = application.getSettings().serviceLocationIniFile;
        // With no path, or a path that is not a regular file, the constructor returns and every
        // connection field stays unset.
        if (serviceLocationIniFile == null || !Files.isRegularFile(Paths.get(serviceLocationIniFile))) {
            return;
        }

        Map<String, String> serviceLocation;
        try {
            serviceLocation = readServiceLocation(Paths.get(serviceLocationIniFile));
        }
        catch (IOException e) {
            // A read error is only logged and leaves the service with no connection.
            log.severe("Failed to read " + serviceLocationIniFile + ": " + e.getMessage());
            return;
        }

        // remove takes each known key out, so that only the extra parameters are left for
        // parameterMap.
        String router = serviceLocation.remove(ROUTER_KEY);
        if (router == null) {
            return;
        }
        // Splitting at the last colon lets the host contain colons; for example, "host:9000" gives
        // host "host" and port 9000. A value with no colon makes substring throw, and a
        // non-numeric port makes parseInt throw, out of the constructor.
        int portSeparator = router.lastIndexOf(':');
        routerHost = router.substring(0, portSeparator);
        routerPort = Integer.parseInt(router.substring(portSeparator + 1));

        String tunnel = serviceLocation.remove(TUNNEL_KEY);
        parameterMap = serviceLocation;

        // Any Tunnel value other than exactly HTTP_T2, including a missing one, picks the blocking
        // socket client.
        communicationComponent = TunnelType.HTTP_T2.name().equals(tunnel)
                ? new HttpT2ASocketClient(false) : new BlockingSocketClient(false);
        // The protocol is created before connecting, because onConnected and onDataRead use it as
        // soon as the component reports the connection.
        protocol = createProtocol();
        try {
            // Reports onConnected or onDisconnected before it returns.
            communicationComponent.initiateConnection(routerHost, routerPort, this, parameterMap, CONNECTION_TIMEOUT);
        }
        catch (IOException e) {
            log.severe("Failed to connect to the router with exception: " + e.getMessage());
            // Releases the component after the connection attempt throws.
            communicationComponent.terminate();
        }
    }

    /**
     * Plain key=value lines; lines without '=' are skipped.
     */
    private static Map<String, String> readServiceLocation(Path file) throws IOException {
        Map<String, String> values = new HashMap<>();
        for (String line : Files.readAllLines(file)) {
            // Splits at the first '=', so a value may itself contain '='. Keys and values are
            // trimmed, a repeated key keeps its last value, and no comment or section syntax is
            // recognised.
            int separator = line.indexOf('=');
            if (separator != -1) {
                values.put(line.substring(0, separator).trim(), line.substring(separator + 1).trim());
            }
        }
        return values;
    }

    /**
     * Creates a protocol that builds the messages it decodes with the application's heap message
     * factory, once one is set, and else with its own.
     */
    protected BMSProtocol createProtocol() {
        BMSProtocol newProtocol = new BMSProtocol(this);
        // Default parameters mean no compression in either direction and no remote Nagle mode.
        newProtocol.initialize(new ProtocolParams());
        // The protocol's own factory is captured before it is replaced, so the wrapper can fall
        // back to it without calling itself.
        IHeapMessageFactory protocolFactory = newProtocol.getHeapMessageFactory();
        newProtocol.setHeapMessageFactory((type, length) -> {
            // The application's factory is looked up for every message, so one set after
            // connecting is used for later messages.
            IHeapMessageFactory applicationFactory = application.getHeapMessageFactory();
            return (applicationFactory != null ? applicationFactory : protocolFactory).createHeapMessage(type, length);
        });
        return newProtocol;
    }

    /**
     * Called once connected to the router, before the router's data is read.
     * @throws IOException if sending to the router fails
     * @throws MiddlewareException if a message cannot be built
     */
    protected void onRouterConnected() throws IOException, MiddlewareException {
    }

    /**
     * Sends a message to the router.
     * @param message the message
     * @throws IOException if sending fails
     */
    protected void send(HeapMessage message) throws IOException {
        List<byte[]> buffers = new ArrayList<>();
        // Building and sending happen under one lock, so the protocol's state and the order on the
        // wire stay matched with heartbeats.
        synchronized (sendLock) {
            protocol.constructTxBuffers(message, buffers);
            communicationComponent.send(buffers);
        }
    }

    private void sendHeartbeat() {
        try {
            synchronized (sendLock) {
                // The heartbeat is built at offset 0 each time; length is the number of bytes the
                // protocol wrote.
                int length = protocol.buildHeartbeatMessage(heartbeatBuffer, 0);
                communicationComponent.send(heartbeatBuffer, 0, length);
            }
        }
        catch (IOException e) {
            // A failed send is only logged; the connection stays open and the next tick tries
            // again.
            log.warning("Failed to send a heartbeat with exception: " + e.getMessage());
        }
        // Called on every tick, outside sendLock, whether or not the send succeeded.
        protocol.processHeartbeats(this);
    }

    /**
     * Decodes received bytes with the given protocol and posts the messages to the end point.
     * @param encodingProtocol protocol the bytes are decoded with
     * @param buffer received bytes
     * @param numRead number of bytes
     * @throws MiddlewareException if the bytes are not valid
     */
    protected void processReceivedData(IEncodingProtocol encodingProtocol, byte[] buffer, int numRead) throws MiddlewareException {
        List<HeapMessage> messages = new ArrayList<>();
        // If onRxBuffer throws, no message from this buffer is posted; otherwise messages are
        // posted in the order the protocol returns them.
        encodingProtocol.onRxBuffer(buffer, numRead);
        encodingProtocol.getProcessedMessages(messages);
        for (HeapMessage message : messages) {
            application.getManagedEndPoint().postMessage(message);
        }
    }

    @Override
    public void onDataRead(byte[] readBuffer, int numRead) {
        try {
            // Any MiddlewareException is treated as fatal, and the connection is closed rather
            // than resynchronised on the stream.
            processReceivedData(protocol, readBuffer, numRead);
        }
        catch (MiddlewareException e) {
            log.severe("Closing the router connection: " + e.getMessage());
            terminate();
        }
    }

    @Override
    public void onDataRead(byte[] readBuffer, int numRead, InetAddress address, int port) {
        // The address and port are ignored, and all data is handled as coming from the router.
        onDataRead(readBuffer, numRead);
    }

    @Override
    public void onConnected() {
        try {
            // The hook runs before the read thread starts, so anything it sends goes out before
            // router data is processed. A failure in it is logged and setup continues.
            onRouterConnected();
        }
        catch (IOException | MiddlewareException e) {
            log.severe("Failed to set up the router connection with exception: " + e.getMessage());
        }

        // A daemon thread, so the read loop does not keep the JVM alive; its name carries the
        // application id.
        Thread readThread = new Thread(communicationComponent.getRunnable(), "RouterService-" + application.getApplicationId());
        readThread.setDaemon(true);
        readThread.start();

        RouterServiceSettings settings = application.getSettings().routerServiceSettings;
        // The interval is in seconds, and the HTTP tunnel has its own setting; zero or a negative
        // value means no heartbeats.
        int heartbeatInterval = communicationComponent.getTunnelType() == TunnelType.HTTP_T2
                ? settings.heartbeatIntervalHttpT2 : settings.heartbeatInterval;
        if (heartbeatInterval > 0) {
            heartbeatTimer = Executors.newSingleThreadScheduledExecutor(runnable -> {
                Thread thread = new Thread(runnable, "RouterServiceHeartbeat-" + application.getApplicationId());
                thread.setDaemon(true);
                return thread;
            });
            // The first heartbeat comes after one full interval; for example, 30 gives sends at 30
            // s, 60 s and so on. A send that runs longer than the interval delays the next one
            // instead of overlapping it.
            heartbeatTimer.scheduleAtFixedRate(this::sendHeartbeat, heartbeatInterval, heartbeatInterval, TimeUnit.SECONDS);
        }
    }

    @Override
    public void onDisconnected() {
        log.warning("Disconnected from the router " + routerHost + ":" + routerPort);
        // Only the timer is stopped here; the component itself is not terminated.
        stopHeartbeats();
    }

    @Override
    public void setTcpNoDelay(int noDelay) {
        try {
            communicationComponent.setTcpNoDelay(noDelay);
        }
        catch (IOException e) {
            log.warning("Failed to set tcp no delay with exception: " + e.getMessage());
        }
    }

    private void stopHeartbeats() {
        // The volatile field is read once, so the null check and the shutdown act on the same
        // executor.
        ScheduledExecutorService timer = heartbeatTimer;
        if (timer != null) {
            // shutdownNow interrupts a heartbeat in progress and cancels later ones; calling it
            // again has no further effect.
            timer.shutdownNow();
        }
    }

    /**
     * Stops the heartbeats and closes the connection to the router.
     */
    @Override
    public void terminate() {
        stopHeartbeats();
        // Null when no router was configured, so terminate can be called in any state.
        if (communicationComponent != null) {
            communicationComponent.terminate();
        }
    }
}
