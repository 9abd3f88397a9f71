/*
 * Serializes values into a growable byte array, one append after another. Every append first
 * reserves space through reserve, which may swap in a larger array, and then writes at the offset
 * it returned. Integrals go through MessageHandler.write, and strings get a two-byte little endian
 * length prefix. Callers read the result as getMessage() limited to getLength() bytes.
 */
package com.ralnotro.middleware.activbase;

import com.ralnotro.middleware.StatusCode;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Builds a message in a byte buffer that grows as values are appended.
 */
public class MessageBuilder {
    /**
     * Starts at 256 bytes and is replaced by a larger copy when an append does not fit.
     */
    private byte[] message = new byte[256];
    /**
     * Index where the next append writes; also the number of valid bytes at the start of message.
     */
    private int length;

    /**
     * @return the buffer holding the message; its first getLength() bytes are the message
     */
    public byte[] getMessage() {
        // The array is live, not a copy. An append that grows the buffer replaces it, so an array
        // fetched before that append stops seeing later bytes.
        return message;
    }

    /**
     * @return the number of bytes appended so far
     */
    public int getLength() {
        return length;
    }

    /**
     * Sets the end of the message, so that the next append writes at that offset.
     * @param length new length, not beyond the space already written
     * @throws MiddlewareException STATUS_CODE_INVALID_PARAMETER for a length outside the buffer
     */
    public void setLength(int length) throws MiddlewareException {
        // Bounded by the buffer's capacity, not by the bytes written so far. Shrinking and then
        // appending overwrites the old tail.
        if (length < 0 || length > message.length) {
            throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_PARAMETER);
        }
        this.length = length;
    }

    /**
     * Empties the message.
     */
    public void reset() {
        length = 0;
    }

    /**
     * Grows to the larger of double the capacity and the exact need, then returns the old length
     * as the write offset. For example, with capacity 256 and length 250, reserve(10) grows to
     * 512, while reserve(700) grows to 950.
     */
    private int reserve(int size) {
        if (length + size > message.length) {
            message = Arrays.copyOf(message, Math.max(message.length * 2, length + size));
        }
        int offset = length;
        length += size;
        return offset;
    }

    /**
     * Appends the low length bytes of value.
     * @param value the value, unsigned or two's complement
     * @param length 1 to 8 bytes
     * @param endian byte order
     * @throws MiddlewareException STATUS_CODE_INVALID_LENGTH for a length outside 1 to 8
     */
    public void appendUIntegral(long value, int length, MessageHandler.Endian endian) throws MiddlewareException {
        if (length < 1 || length > Long.BYTES) {
            throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_LENGTH);
        }
        // reserve may replace message, so it runs before message is read
        int offset = reserve(length);
        MessageHandler.write(value, message, offset, length, endian);
    }

    /**
     * Appends an unsigned byte.
     * @throws MiddlewareException STATUS_CODE_INVALID_PARAMETER for a value outside 0 to 255
     */
    public void appendUByte(short value) throws MiddlewareException {
        if (value < 0 || value > 0xff) {
            throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_PARAMETER);
        }
        // Endianness is irrelevant for one byte; little is passed only to fill the argument.
        appendUIntegral(value, 1, MessageHandler.Endian.ENDIAN_LITTLE);
    }

    /**
     * Appends an unsigned short.
     */
    public void appendUShort(char value, MessageHandler.Endian endian) throws MiddlewareException {
        // A char widens to a non-negative long, so the two bytes written are the exact unsigned
        // value.
        appendUIntegral(value, Character.BYTES, endian);
    }

    /**
     * Appends the low 4 bytes of value as an unsigned int.
     */
    public void appendUInt(long value, MessageHandler.Endian endian) throws MiddlewareException {
        appendUIntegral(value, Integer.BYTES, endian);
    }

    /**
     * Appends a signed int.
     */
    public void appendInt(int value, MessageHandler.Endian endian) throws MiddlewareException {
        // A negative int sign-extends to long, but only its low 4 bytes are written. For example,
        // -1 becomes ff ff ff ff.
        appendUIntegral(value, Integer.BYTES, endian);
    }

    /**
     * Appends a boolean as one byte, 1 for true and 0 for false.
     */
    public void appendBoolean(boolean value) throws MiddlewareException {
        appendUByte((short) (value ? 1 : 0));
    }

    /**
     * Appends length bytes of data from offset.
     */
    public void appendBytes(byte[] data, int offset, int length) throws MiddlewareException {
        int messageOffset = reserve(length);
        System.arraycopy(data, offset, message, messageOffset, length);
    }

    /**
     * Appends a string as its UTF-8 length in 2 bytes little endian, then its UTF-8 bytes.
     * @throws MiddlewareException STATUS_CODE_INVALID_LENGTH for a string longer than 65535 bytes
     */
    public void appendString(String value) throws MiddlewareException {
        // The 65535 limit applies to the UTF-8 byte count, not the char count. For example, "é" is
        // written as 02 00 c3 a9.
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        if (bytes.length > 0xffff) {
            throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_LENGTH);
        }
        appendUShort((char) bytes.length, MessageHandler.Endian.ENDIAN_LITTLE);
        appendBytes(bytes, 0, bytes.length);
    }
}
