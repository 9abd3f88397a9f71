/*
 * Checks that an Application reaches a router, receives through it a message sent by another
 * client, and sends heartbeats at its configured interval, over a TCP router service, a UDP router
 * service and an HTTP_T2 tunnel. Each test writes a ServiceLocation.ini into a temporary folder
 * and starts an Application from it. The Application's message factory records every message it
 * builds in built, and its end point queues what it receives in received. A second client then
 * sends a type 7 BMSProtocol message that RouterServer forwards or that the tunnel echoes. The
 * test checks that the queued message is the very object the factory built first.
 */
package com.ralnotro.middleware.service;

import com.ralnotro.middleware.application.Application;
import com.ralnotro.middleware.application.Settings;
import com.ralnotro.middleware.communication.ICommunicationComponentCallback;
import com.ralnotro.middleware.communication.ip.BlockingSocketClient;
import com.ralnotro.middleware.communication.ip.HttpUrlEncoder;
import com.ralnotro.middleware.protocols.BMSProtocol;
import com.ralnotro.middleware.protocols.ProtocolParams;
import com.ralnotro.middleware.system.HeapMessage;
import com.ralnotro.middleware.system.HeapMessageFactory;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;
import stubs.HttpTunnelServer;
import stubs.RouterServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.*;
import java.util.concurrent.*;
import java.util.function.BooleanSupplier;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Bounds every test to 20 seconds, which also ends any awaitTrue loop whose condition never comes
 * true.
 */
@Timeout(20)
class RouterServiceTest {

    @TempDir
    Path tempDir;

    private RouterServer router;
    /**
     * Filled from the factory callback and read by the test thread, so the list must tolerate
     * concurrent access.
     */
    private final List<HeapMessage> built = new CopyOnWriteArrayList<>();
    private final BlockingQueue<HeapMessage> received = new LinkedBlockingQueue<>();

    @BeforeEach
    void startRouter() throws IOException {
        // Port 0 makes the system pick a free port, which tests read back with getPort.
        router = RouterServer.start(0);
    }

    @AfterEach
    void stopRouter() throws IOException {
        router.close();
    }

    private static void awaitTrue(BooleanSupplier condition) throws InterruptedException {
        while (!condition.getAsBoolean()) {
            Thread.sleep(10);
        }
    }

    private Application startApplication(String serviceLocation, RouterServiceType type, int heartbeatInterval,
                                         int heartbeatIntervalHttpT2) throws IOException {
        Settings settings = new Settings();
        // Files.writeString returns the written path, so the settings point at the file just
        // created.
        settings.serviceLocationIniFile = Files.writeString(tempDir.resolve("ServiceLocation.ini"), serviceLocation).toString();
        settings.routerServiceSettings.heartbeatInterval = heartbeatInterval;
        settings.routerServiceSettings.heartbeatIntervalHttpT2 = heartbeatIntervalHttpT2;
        Application application = new Application(settings, type);
        HeapMessageFactory factory = new HeapMessageFactory();
        // Records each built message so that assertReceivedBuiltMessage can check identity against
        // built.get(0), not just equal content.
        application.setHeapMessageFactory((messageType, length) -> {
            HeapMessage message = factory.createHeapMessage(messageType, length);
            built.add(message);
            return message;
        });
        // Set before startThread, so the handler is in place before the application's thread runs.
        application.getManagedEndPoint().setMessageHandler(received::add);
        application.startThread();
        return application;
    }

    /**
     * Serializes the text as a type 7 message with a default BMSProtocol and joins the transmit
     * buffers in order; buffers of 3 and 5 bytes give one 8-byte array.
     */
    private static byte[] encode(String text) {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        HeapMessage message = new HeapMessage((char) 7, body.length);
        message.append(body, 0, body.length);
        BMSProtocol protocol = new BMSProtocol();
        protocol.initialize(new ProtocolParams());
        List<byte[]> buffers = new ArrayList<>();
        protocol.constructTxBuffers(message, buffers);
        byte[] data = new byte[0];
        for (byte[] buffer : buffers) {
            int length = data.length;
            data = Arrays.copyOf(data, length + buffer.length);
            System.arraycopy(buffer, 0, data, length, buffer.length);
        }
        return data;
    }

    /** Sends a message to the router over a connection of its own. */
    private BlockingSocketClient sendThroughRouter(String text) throws IOException {
        BlockingSocketClient client = new BlockingSocketClient(false);
        // The callback ignores every event because this client only sends; 5000 is passed as the
        // connection timeout.
        client.initiateConnection("127.0.0.1", router.getPort(), new ICommunicationComponentCallback() {
            public void onDataRead(byte[] readBuffer, int numRead) { }
            public void onDataRead(byte[] readBuffer, int numRead, InetAddress address, int port) { }
            public void onConnected() { }
            public void onDisconnected() { }
        }, new HashMap<>(), 5000);
        byte[] data = encode(text);
        client.send(data, 0, data.length);
        // Returned so the caller can terminate the connection once the message has arrived.
        return client;
    }

    private void assertReceivedBuiltMessage(String text) throws InterruptedException {
        // Waits up to 5 s, and a null result fails the test.
        HeapMessage message = received.poll(5, TimeUnit.SECONDS);
        assertNotNull(message);
        // Holds only if the delivered message is the first one the application's factory built.
        assertSame(built.get(0), message);
        assertEquals(7, message.getMessageType());
        // Only the first getLength bytes of the backing array are decoded.
        assertEquals(text, new String(message.getMessage(), 0, message.getLength(), StandardCharsets.UTF_8));
    }

    /**
     * Uses only the first two arrival times; with an interval of 1, a gap of 1000 ms passes, while
     * gaps of 800 or 2000 fail.
     */
    private static void assertHeartbeatGap(List<Long> times) {
        long gap = times.get(1) - times.get(0);
        assertTrue(gap > 800 && gap < 1900, "gap " + gap);
    }

    private static void stop(Application application) {
        application.postDiesToThreads();
        application.waitForThreadsToExit();
    }

    @Test
    void connectsSendsHeartbeatsGetsMessagesAndClosesOnTerminate() throws Exception {
        Application application = startApplication("Router=127.0.0.1:" + router.getPort() + "\n",
                RouterServiceType.TCP, 1, 60);
        // The application's own connection must exist first, because RouterServer forwards only to
        // connections open when a message arrives.
        awaitTrue(() -> router.getConnectionCount() == 1);
        BlockingSocketClient sender = sendThroughRouter("over tcp");
        assertReceivedBuiltMessage("over tcp");
        sender.terminate();

        awaitTrue(() -> router.getHeartbeatTimes().size() >= 2);
        assertHeartbeatGap(router.getHeartbeatTimes());

        stop(application);
        // Sender was terminated above, so a count of 0 shows that stopping the application closed
        // its connection too.
        awaitTrue(() -> router.getConnectionCount() == 0);
    }

    @Test
    void udpRouterServiceGetsMessagesOverUdp() throws Exception {
        Application application = startApplication("Router=127.0.0.1:" + router.getPort() + "\n",
                RouterServiceType.UDP, 0, 0);
        // A connection is counted only after it sent a RouterRequestUdpInitialize, so forwarding
        // will go over UDP.
        awaitTrue(() -> router.getUdpConnectionCount() == 1);
        BlockingSocketClient sender = sendThroughRouter("over udp");
        assertReceivedBuiltMessage("over udp");
        // RouterServer counts before sending, so the one forwarded datagram is already counted
        // when the message is received.
        assertEquals(1, router.getDatagramsSent());
        sender.terminate();
        stop(application);
    }

    @Test
    void httpTunnelUsesItsHeartbeatIntervalAndGetsMessages() throws Exception {
        HttpTunnelServer tunnel = new HttpTunnelServer(0).start();
        // Every request of HttpT2ASocketClient asks the default selector for a proxy: the write
        // requests, here heartbeats, are seen there.
        List<URI> writes = new CopyOnWriteArrayList<>();
        List<Long> writeTimes = new CopyOnWriteArrayList<>();
        ProxySelector defaultSelector = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {
            public List<Proxy> select(URI uri) {
                // Only write requests have paths starting with /S; read requests, whose paths
                // start with /P, are not recorded.
                if (uri.getPath().startsWith("/S")) {
                    writes.add(uri);
                    writeTimes.add(System.currentTimeMillis());
                }
                // NO_PROXY keeps every request direct to the tunnel.
                return List.of(Proxy.NO_PROXY);
            }
            public void connectFailed(URI uri, SocketAddress address, IOException e) { }
        });
        try {
            Application application = startApplication("Router=127.0.0.1:" + tunnel.getPort()
                    + "\nTunnel=HTTP_T2\n", RouterServiceType.TCP, 0, 1);
            awaitTrue(() -> writes.size() >= 2);
            assertHeartbeatGap(writeTimes);

            // The tunnel stand-in echoes: a chunk written to the session comes back to the client.
            String heartbeatUrl = writes.get(0).toString();
            // Keeps the URL up to and including the second-to-last '@', dropping the sequence
            // number and chunk: .../S1@c@2@5@xyz becomes .../S1@c@2@.
            String prefix = heartbeatUrl.substring(0, heartbeatUrl.lastIndexOf('@', heartbeatUrl.lastIndexOf('@') - 1) + 1);
            List<String> urls = new ArrayList<>();
            byte[] data = encode("over http");
            // Fills urls with the write requests that carry the encoded message under this
            // session's prefix.
            new HttpUrlEncoder().buildRequestUrls(urls, prefix, data, 0, data.length);
            for (String url : urls) {
                // Each write is echoed on the session's read stream, so the application receives
                // the message as if it came from a router.
                try (InputStream response = new URL(url).openStream()) {
                    response.readAllBytes();
                }
            }
            assertReceivedBuiltMessage("over http");
            stop(application);
        } finally {
            // The default selector is JVM-wide, so it is restored even when an assertion fails.
            ProxySelector.setDefault(defaultSelector);
            tunnel.stop();
        }
    }
}
