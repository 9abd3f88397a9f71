package com.ralnotro.middleware.protocols;

/**
 * Encoding protocol types
 */
public enum EncodingProtocolType {
    /**
     * BMS protocol
     */
    BMS
}
