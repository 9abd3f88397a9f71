package com.ralnotro.middleware.protocols;

/**
 * Lets a protocol act on the connection it encodes for.
 */
public interface IProtocolCallback {
    /**
     * Sets the TCP_NODELAY option of the connection.
     * @param noDelay 1 to disable Nagle's algorithm, 0 to enable it
     */
    void setTcpNoDelay(int noDelay);
}
