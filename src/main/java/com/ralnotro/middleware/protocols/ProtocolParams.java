package com.ralnotro.middleware.protocols;

import com.ralnotro.middleware.fieldtypes.UInt;

/**
 * Parameters of an encoding protocol.
 */
public class ProtocolParams {
    /**
     * Compression of outgoing data: "Zlib", "Rdc", "Null" or "None".
     */
    public String outgoingCompression = "None";

    /**
     * Compression asked of the remote end for incoming data: "Zlib", "Rdc", "Null" or "None".
     */
    public String incomingCompression = "None";

    /**
     * Whether the remote end may set this end's Nagle mode.
     */
    public boolean canRemoteEndSetNagle;

    /**
     * Nagle mode to set at the remote end (non-zero enables Nagle); unset sends none.
     */
    public UInt remoteNagleMode = new UInt();
}
