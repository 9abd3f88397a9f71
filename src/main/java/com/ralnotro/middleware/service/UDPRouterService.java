/*
 * Adds a UDP path for inbound router messages on top of the TCP router connection. When the router
 * connection comes up, onRouterConnected finds the local address and port that route to the router
 * and binds a UDP socket on that port. It then starts a daemon thread that feeds each datagram to
 * the inherited processReceivedData with a protocol of its own. Only after that does it send the
 * router a RouterRequestUdpInitialize naming that address and port. terminate closes the
 * superclass side first, then the UDP socket.
 */
package com.ralnotro.middleware.service;

import com.ralnotro.middleware.activbase.MessageBuilder;
import com.ralnotro.middleware.activbase.MiddlewareException;
import com.ralnotro.middleware.application.Application;
import com.ralnotro.middleware.communication.ICommunicationComponentCallback;
import com.ralnotro.middleware.communication.udp.RouterRequestUdpInitialize;
import com.ralnotro.middleware.communication.udp.UdpComponent;
import com.ralnotro.middleware.protocols.BMSProtocol;
import com.ralnotro.middleware.system.HeapMessage;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * A RouterService that gets the router's messages over UDP: once connected it opens a UdpComponent
 * and tells the router where with a RouterRequestUdpInitialize message.
 */
public class UDPRouterService extends RouterService {

    /**
     * Message type of the RouterRequestUdpInitialize request.
     */
    public static final char ROUTER_REQUEST_UDP_INITIALIZE_MESSAGE_TYPE = 0xFF01;

    // Both are assigned by onRouterConnected, which RouterService's constructor calls; an
    // initializer here would run after it and undo that.
    private UdpComponent udpComponent;
    private BMSProtocol udpProtocol;

    /**
     * Connects to the router named by the file Settings.serviceLocationIniFile; without that file
     * there is no connection.
     * @param application the application the messages are posted to
     */
    public UDPRouterService(Application application) {
        super(application);
    }

    @Override
    protected void onRouterConnected() throws IOException, MiddlewareException {
        // UdpComponent does not tell the port it binds, so the local address and port that reach
        // the router are found first and then bound.
        String localAddress;
        int localPort;
        // Connecting a DatagramSocket sends nothing and only fixes the route, so the local address
        // and an ephemeral port can be read from it. Try-with-resources then closes it, which
        // leaves that port free to bind below.
        try (DatagramSocket probe = new DatagramSocket()) {
            probe.connect(InetAddress.getByName(routerHost), routerPort);
            localAddress = probe.getLocalAddress().getHostAddress();
            localPort = probe.getLocalPort();
        }

        // A protocol instance created here and used only by the UDP receive callback.
        udpProtocol = createProtocol();
        udpComponent = new UdpComponent();
        // UdpComponent's argument order: bind address, port, receive and send buffer sizes, ttl,
        // peer, peer port.
        udpComponent.connect("0.0.0.0", localPort, 0, 0, -1, routerHost, routerPort, new ICommunicationComponentCallback() {
            @Override
            public void onDataRead(byte[] readBuffer, int numRead) {
                // Catching here means a datagram that fails to decode is logged and dropped, and
                // the exception never leaves the callback.
                try {
                    processReceivedData(udpProtocol, readBuffer, numRead);
                }
                catch (MiddlewareException e) {
                    log.warning("Dropped a datagram from the router: " + e.getMessage());
                }
            }

            @Override
            public void onDataRead(byte[] readBuffer, int numRead, InetAddress address, int port) {
                // The sender's address and port are ignored, so every datagram is handled alike.
                onDataRead(readBuffer, numRead);
            }

            @Override
            public void onConnected() {
            }

            @Override
            public void onDisconnected() {
                log.warning("UDP socket closed");
            }
        }, parameterMap, false);

        // A daemon thread, so this receive thread alone never keeps the JVM running; its name
        // carries the application id.
        Thread receiveThread = new Thread(udpComponent.getRunnable(), "UDPRouterService-" + application.getApplicationId());
        receiveThread.setDaemon(true);
        receiveThread.start();

        MessageBuilder messageBuilder = new MessageBuilder();
        RouterRequestUdpInitialize.serialize(messageBuilder, localAddress, localPort, 0, 0, -1, "", 0, true);
        // The capacity equals the serialized length, so the append below copies once without
        // growing the body.
        HeapMessage request = new HeapMessage(ROUTER_REQUEST_UDP_INITIALIZE_MESSAGE_TYPE, messageBuilder.getLength());
        request.append(messageBuilder.getMessage(), 0, messageBuilder.getLength());
        send(request);
    }

    /**
     * Stops the heartbeats and closes the connection to the router and the UDP socket.
     */
    @Override
    public void terminate() {
        super.terminate();
        // Null until onRouterConnected reaches its creation, as when the router never connected;
        // in that case only the superclass has anything to close.
        if (udpComponent != null) {
            udpComponent.terminate();
        }
    }
}
