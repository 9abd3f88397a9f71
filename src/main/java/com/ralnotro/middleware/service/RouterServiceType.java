package com.ralnotro.middleware.service;

/**
 * The kind of router service an application creates.
 */
public enum RouterServiceType {
    /**
     * RouterService: messages come over the TCP connection to the router.
     */
    TCP,
    /**
     * UDPRouterService: messages come over UDP, the router is told where on the TCP connection.
     */
    UDP
}
