/*
 * A mutable request identity that initialize resets, shallowCopy shares field by field, and the
 * setters change piece by piece. The id bytes are always replaced as a whole array, never written
 * into, by this class.
 */
package com.ralnotro.middleware.system;

import java.util.Arrays;

/**
 * Identifies a request: attributes, up to 16 id bytes and the end point address the
 * response goes to (-1 when unset).
 */
public class RequestId {
    /**
     * One zero-length array shared by every unset id, so initialize allocates nothing.
     */
    private static final byte[] EMPTY_REQUEST_ID = new byte[0];

    private byte attributes;
    private byte[] requestId;
    private int endPointAddress;

    /**
     * Constructs an empty request id.
     */
    public RequestId() {
        initialize();
    }

    /**
     * Clears the attributes, the id bytes and the end point address.
     */
    public void initialize() {
        attributes = 0;
        requestId = EMPTY_REQUEST_ID;
        endPointAddress = -1;
    }

    /**
     * Makes this request id share the values of another one.
     * @param other request id to copy
     */
    public void shallowCopy(RequestId other) {
        attributes = other.attributes;
        // The id array is shared, not copied; a later setRequestId on either object swaps in a new
        // array and leaves the other one untouched.
        requestId = other.requestId;
        endPointAddress = other.endPointAddress;
    }

    /**
     * @return the attributes
     */
    public byte getAttributes() {
        return attributes;
    }

    /**
     * @param attributes the attributes
     */
    public void setAttributes(int attributes) {
        // Keeps the low 8 bits: 0x1FF is stored as (byte) 0xFF, which is -1.
        this.attributes = (byte) attributes;
    }

    /**
     * @return the id bytes, empty when unset
     */
    public byte[] getRequestId() {
        return requestId;
    }

    /**
     * Copies the id bytes from a buffer.
     * @param buffer buffer holding the id
     * @param offset offset of the id in the buffer
     * @param length number of id bytes
     */
    public void setRequestId(byte[] buffer, int offset, int length) {
        // Copies bytes offset to offset + length - 1; for example, offset 2 and length 3 take
        // buffer[2], buffer[3] and buffer[4].
        requestId = Arrays.copyOfRange(buffer, offset, offset + length);
    }

    /**
     * @return the number of id bytes
     */
    public int getLength() {
        return requestId.length;
    }

    /**
     * @return the end point address, -1 when unset
     */
    public int getEndPointAddress() {
        return endPointAddress;
    }

    /**
     * @param endPointAddress the end point address
     */
    public void setEndPointAddress(int endPointAddress) {
        this.endPointAddress = endPointAddress;
    }
}
