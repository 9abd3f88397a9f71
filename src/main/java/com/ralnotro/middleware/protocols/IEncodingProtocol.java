package com.ralnotro.middleware.protocols;

import com.ralnotro.middleware.activbase.MiddlewareException;
import com.ralnotro.middleware.service.RouterService;
import com.ralnotro.middleware.system.HeapMessage;

import java.util.List;

/**
 * Frames heap messages into byte buffers and decodes a byte stream back into heap messages.
 */
public interface IEncodingProtocol {
    /**
     * @return the protocol type
     */
    EncodingProtocolType getType();

    /**
     * Applies the protocol parameters.
     * @param params protocol parameters
     */
    void initialize(ProtocolParams params);

    /**
     * Encodes a message.
     * @param message message to encode
     * @param buffers list the encoded buffers are added to
     */
    void constructTxBuffers(HeapMessage message, List<byte[]> buffers);

    /**
     * Writes a heartbeat message.
     * @param buffer buffer to write to
     * @param offset offset to write at
     * @return number of bytes written
     */
    int buildHeartbeatMessage(byte buffer[], int offset);

    /**
     * Decodes received bytes.
     * @param buffer received bytes
     * @param size number of bytes
     * @throws MiddlewareException if the bytes are not valid
     */
    void onRxBuffer(byte buffer[], int size) throws MiddlewareException;

    /**
     * Moves the messages decoded so far to a list.
     * @param messages list the messages are added to
     */
    void getProcessedMessages(List<HeapMessage> messages);

    /**
     * Processes heartbeats for a router service.
     * @param routerService the router service
     */
    void processHeartbeats(RouterService routerService);
}
