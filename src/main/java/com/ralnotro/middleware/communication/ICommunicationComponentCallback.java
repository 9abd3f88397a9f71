package com.ralnotro.middleware.communication;

import java.net.InetAddress;

/**
 * ICommunicationComponentCallback.
 * Callback for notification from the communication layer.
 */
public interface ICommunicationComponentCallback
{
    /**
     * On data read.
     * @param readBuffer information buffer received
     * @param numRead number of bytes read
     */
    void onDataRead(byte[] readBuffer, int numRead);

    /**
     * On data read.
     * @param readBuffer information buffer received
     * @param numRead number of bytes read
     * @param address source address, null if using a one on one connection
     * @param port source port
     */
    void onDataRead(byte[] readBuffer, int numRead, InetAddress address, int port);

    /**
     * On connected.
     */
    void onConnected();

    /**
     * On disconnected.
     */
    void onDisconnected();
}
