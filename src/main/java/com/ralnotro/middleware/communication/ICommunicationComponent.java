package com.ralnotro.middleware.communication;

import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * ICommunicationComponent.
 */
public interface ICommunicationComponent
{
    /**
     * Initiate the  communication.
     * @param location is the IP
     * @param port is the Port
     * @param callback is the ICommunicationComponentCallback
     * @param parameterMap - application specific parameters
     * @param connectionTimeout the connection timeout
     * @throws IOException if an I/O error occurs
     */
    void initiateConnection(String location, int port, ICommunicationComponentCallback callback, Map<String,
                            String> parameterMap,int connectionTimeout) throws IOException;

    /**
     * Set tcp no delay (sets whether the tcp Nagle algorithm is used).
     * @param tcpNoDelay tcp no delay (1 = on).
     * @throws IOException when there is a failure when setting the tcp no delay flag in the underlying socket.
     */
    void setTcpNoDelay(int tcpNoDelay) throws IOException;

    /**
     * Get the runnable object.
     * @return the runnable object
     */
    Runnable getRunnable();

    /**
     * Write through the socket.
     * @param data the data to send
     * @param arrayOffset in the array (the array can be the internal buffer)
     * @param numWrite to send
     */
    void send(byte[] data, int arrayOffset, int numWrite) throws IOException;


    /**
     * Write through the socket.
     * @param dataList data list to send
     */
    void send(List<byte[]> dataList) throws IOException;


    /**
     * Terminate communication.
     */
    void terminate();


    /**
     * Reports the tunnel mode of the component. BlockingSocketClient always returns NONE, even
     * when it reaches the host through an HTTP CONNECT proxy or wraps the socket in SSL, so
     * proxying and SSL are not reflected here.
     */
    TunnelType getTunnelType();
}
