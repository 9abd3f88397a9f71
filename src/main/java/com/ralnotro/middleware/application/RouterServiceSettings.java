package com.ralnotro.middleware.application;

/**
 * Class containing information related to the router service
 */
public class RouterServiceSettings {
    /**
     * The interval at which the heartbeat signal is sent.
     */
    public int heartbeatInterval;

    /**
     * A second heartbeat interval kept beside heartbeatInterval, named for the HTTP_T2 tunnel
     * type.
     */
    public int heartbeatIntervalHttpT2;
}
