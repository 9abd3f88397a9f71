package com.ralnotro.middleware.communication;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Map;

/**
 * Operation for UDP communication.
 */
public interface IUdpComponent
{
    /**
     * Initiate an UDP connection.
     * @param multicastGroup the location - either an IP, for a one on one connection, or the multicast group ip address
     * @param port the port
     * @param localPort the local port - 0 for auto assign
     * @param multicastTimeToLive  multicast time to live
     * @param maxGramSize DatagramPacket max size
     * @param interfaceAddress the interface address
     * @param connectTimeout the connect timeout
     * @param callback callback on messages or other events
     * @param parameterMap the parameterMap
     * @param isIpv6 is IPv6
     * @throws IOException on any error
     */
    void connect(String multicastGroup,
            int port,
            int localPort,
            int multicastTimeToLive,
            int maxGramSize,
            String interfaceAddress,
            int connectTimeout,
            ICommunicationComponentCallback callback,
            Map<String, String> parameterMap,
            boolean isIpv6) throws IOException;

    /**
     * Join multicast group.
     */
    void joinGroup() throws IOException;

    /**
     * Send a UDP packet.
     * @param data the packet
     * @param arrayOffset offset where the data starts
     * @param numWrite length of the data
     * @throws IOException In case of an I/O error
     */
    void sendUdp(byte[] data, int arrayOffset, int numWrite) throws IOException;

    /**
     * Send a UDP packet.
     * @param data the packet
     * @param arrayOffset offset where the data starts
     * @param numWrite length of the data
     * @param address destination address
     * @param port destination port
     * @throws IOException In case of an I/O error
     */
    void sendUdp(byte[] data, int arrayOffset, int numWrite, InetAddress address, int port) throws IOException;

    /**
     * Get the runnable object per this connection.
     * @return the one to run per this connection
     */
    Runnable getRunnable();

    /**
     * Terminate.
     */
    void terminate();

}
