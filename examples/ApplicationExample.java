// Starts an Application connected to a router, sends it one message over a connection of its own
// and shuts the application down once the message has come back through the router.
//
//   java --add-exports java.base/sun.net.www.protocol.http=ALL-UNNAMED -cp target/classes examples/ApplicationExample.java [host port]
//
// host and port of the router default to localhost and 9000, where stubs/RouterServer.java listens.

import com.ralnotro.middleware.application.Application;
import com.ralnotro.middleware.application.Settings;
import com.ralnotro.middleware.communication.ICommunicationComponentCallback;
import com.ralnotro.middleware.communication.ip.BlockingSocketClient;
import com.ralnotro.middleware.protocols.BMSProtocol;
import com.ralnotro.middleware.protocols.ProtocolParams;
import com.ralnotro.middleware.system.HeapMessage;
import com.ralnotro.middleware.system.HeapMessageFactory;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Writes the router's address to a temporary ini file and starts an Application from it. It logs
 * each heap message the application's factory builds, and it records in a CountDownLatch when the
 * managed end point receives a message. A separate BlockingSocketClient then sends one BMS-framed
 * message to the router, and the main thread waits up to five seconds for the latch. On a timely
 * arrival, a timeout or a failed connection, it posts dies to the application threads and waits
 * for them before exiting, with status 0 only when the message arrived.
 */
public class ApplicationExample {

    public static void main(String[] args) throws Exception {
        // The first argument, when given, replaces the default host.
        String host = args.length > 0 ? args[0] : "localhost";
        // A port argument that is not a number makes parseInt throw NumberFormatException before
        // anything starts.
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 9000;

        // The application finds the router in its ServiceLocation.ini.
        Path serviceLocation = Files.createTempFile("ServiceLocation", ".ini");
        // The ini holds a single Router entry in host:port form, for example Router=localhost:9000
        // with no arguments.
        Files.writeString(serviceLocation, "Router=" + host + ":" + port + "\n");
        Settings settings = new Settings();
        settings.serviceLocationIniFile = serviceLocation.toString();
        settings.routerServiceSettings.heartbeatInterval = 1;

        Application application = new Application(settings);
        Files.delete(serviceLocation);

        HeapMessageFactory heapMessageFactory = new HeapMessageFactory();
        // Wraps the shared factory so that each build is printed with its type as a number, then
        // delegates unchanged.
        application.setHeapMessageFactory((type, length) -> {
            System.out.println("Heap message factory builds a message of type " + (int) type + ", " + length + " bytes");
            return heapMessageFactory.createHeapMessage(type, length);
        });
        // The count of one is released by the first message that reaches the handler, and later
        // messages leave it at zero.
        CountDownLatch received = new CountDownLatch(1);
        application.getManagedEndPoint().setMessageHandler(message -> {
            System.out.println("End point received: "
                    + new String(message.getMessage(), 0, message.getLength(), StandardCharsets.UTF_8));
            received.countDown();
        });
        // Both the factory and the handler are set before the thread starts, so even the earliest
        // message finds them in place.
        application.startThread();

        // Another connection sends one message to the router, which forwards it to the application.
        BlockingSocketClient client = new BlockingSocketClient(false);
        client.initiateConnection(host, port, new ICommunicationComponentCallback() {
            public void onDataRead(byte[] readBuffer, int numRead) { }
            public void onDataRead(byte[] readBuffer, int numRead, InetAddress address, int sourcePort) { }
            public void onConnected() { }
            public void onDisconnected() {
                System.out.println("Could not connect to the router at " + host + ":" + port);
                // A failed connection stops the application the same way the normal path does,
                // then exits with status 1.
                application.postDiesToThreads();
                application.waitForThreadsToExit();
                System.exit(1);
            }
        }, new HashMap<>(), 5000);

        byte[] body = "Hello, router".getBytes(StandardCharsets.UTF_8);
        // Type 1 with a capacity of exactly the body length, which the append below fills.
        HeapMessage message = new HeapMessage((char) 1, body.length);
        message.append(body, 0, body.length);
        BMSProtocol protocol = new BMSProtocol();
        protocol.initialize(new ProtocolParams());
        List<byte[]> buffers = new ArrayList<>();
        // Encoding may yield several buffers, and they are sent together in order.
        protocol.constructTxBuffers(message, buffers);
        client.send(buffers);
        System.out.println("Sent: Hello, router");

        // await returns false if five seconds pass without the handler counting down.
        boolean gotIt = received.await(5, TimeUnit.SECONDS);
        // The sending client is terminated before the application threads are told to die.
        client.terminate();
        application.postDiesToThreads();
        application.waitForThreadsToExit();
        System.out.println(gotIt ? "Application stopped" : "No message came back; application stopped");
        System.exit(gotIt ? 0 : 1);
    }
}
