package com.ralnotro.middleware.communication;

/**
 * Type of tunnel mode (e.g. HTTP T2)
 */
public enum TunnelType {
    /**
     * Plain connection with no tunnel; BlockingSocketClient always reports this.
     */
    NONE,
    HTTP_T2
}
