/*
 * A mutable message envelope: the header values sit in plain fields with their defaults set at
 * construction. The body is a byte array that only grows, and length counts its used prefix. Bytes
 * enter the body only through append, which copies them in after the current end.
 */
package com.ralnotro.middleware.system;

import com.ralnotro.middleware.StatusCode;
import com.ralnotro.middleware.fieldtypes.BinaryString;

import java.util.Arrays;

/**
 * A message held on the heap: type, status code, request id, subject and a growable body.
 */
public class HeapMessage {
    private char messageType;
    /**
     * Starts as success, and the request id starts unset, with address -1 and no id bytes.
     */
    private StatusCode statusCode = StatusCode.STATUS_CODE_SUCCESS;
    private RequestId requestId = new RequestId();
    private final BinaryString subject = new BinaryString();
    /**
     * May be longer than the body; bytes from index length onward are unused.
     */
    private byte[] message;
    private int length;

    /**
     * Constructs an empty message.
     * @param messageType message type
     * @param capacity number of body bytes to make room for
     */
    public HeapMessage(char messageType, int capacity) {
        this.messageType = messageType;
        this.message = new byte[capacity];
    }

    /**
     * @return the message type
     */
    public char getMessageType() {
        return messageType;
    }

    /**
     * @param messageType the message type
     */
    public void setMessageType(char messageType) {
        this.messageType = messageType;
    }

    /**
     * @return the status code
     */
    public StatusCode getStatusCode() {
        return statusCode;
    }

    /**
     * @param statusCode the status code
     */
    public void setStatusCode(StatusCode statusCode) {
        this.statusCode = statusCode;
    }

    /**
     * @return the request id
     */
    public RequestId getRequestId() {
        return requestId;
    }

    /**
     * @param requestId the request id
     */
    public void setRequestId(RequestId requestId) {
        // Stores the given object itself, so later changes to it show through this message.
        this.requestId = requestId;
    }

    /**
     * @return the subject, uninitialized when there is none
     */
    public BinaryString getSubject() {
        return subject;
    }

    /**
     * Copies the subject from a buffer.
     * @param buffer buffer holding the subject
     * @param offset offset of the subject in the buffer
     * @param length number of subject bytes
     */
    public void setSubject(byte[] buffer, int offset, int length) {
        subject.set(buffer, offset, length);
    }

    /**
     * @return the body buffer; its first getLength() bytes are the body
     */
    public byte[] getMessage() {
        // append may replace this array when it grows, so a reference taken earlier does not see
        // later appends.
        return message;
    }

    /**
     * @return the body length
     */
    public int getLength() {
        return length;
    }

    /**
     * Appends bytes to the body.
     * @param buffer buffer holding the bytes
     * @param offset offset of the bytes in the buffer
     * @param length number of bytes
     */
    public void append(byte[] buffer, int offset, int length) {
        if (this.length + length > message.length) {
            // Grows to the larger of the needed size and double the current size. With capacity 8
            // holding 6 bytes, appending 4 gives max(10, 16) = 16; with capacity 0, appending 5
            // gives max(5, 0) = 5.
            message = Arrays.copyOf(message, Math.max(this.length + length, 2 * message.length));
        }
        System.arraycopy(buffer, offset, message, this.length, length);
        this.length += length;
    }
}
