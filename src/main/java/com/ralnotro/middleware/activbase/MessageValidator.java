/*
 * Reads a message sequentially through a cursor, offset, that every read advances only after
 * validateBytes confirms enough bytes remain before end. The typed readers mirror MessageBuilder's
 * appends, so a message must be read in the same order it was built. Range, digit and hex checks
 * rewind the cursor to the start of the value before throwing, so a failed value can be read
 * again. Length checks that fail leave the cursor where it was.
 */
package com.ralnotro.middleware.activbase;

import com.ralnotro.middleware.StatusCode;

import java.nio.charset.StandardCharsets;

/**
 * Reads values from a message in a byte array, checking each read against the end of the message.
 * Offsets are indexes in the array; the message ends at getLength().
 */
public class MessageValidator {
    /**
     * Not copied; the caller's array is read in place.
     */
    private byte[] message;
    private int offset;
    /**
     * Absolute index just past the last byte, not a length.
     */
    private int end;
    private int messageVersion;

    /**
     * Creates a validator with no message; initialize gives it one.
     */
    public MessageValidator() {
        // An empty array with end 0, so every read throws STATUS_CODE_INVALID_LENGTH until
        // initialize supplies a message.
        this(new byte[0], 0);
    }

    /**
     * @param message the array holding the message
     * @param length the length of the message, starting at index 0
     */
    public MessageValidator(byte[] message, int length) {
        this(message, length, 0, 0);
    }

    /**
     * @param message the array holding the message
     * @param length the length of the message
     * @param messageVersion version of the message format
     * @param offset index of the message's first byte
     */
    public MessageValidator(byte[] message, int length, int messageVersion, int offset) {
        initialize(message, length, messageVersion, offset);
    }

    /**
     * Starts reading a new message at index 0.
     */
    public void initialize(byte[] message, int length) {
        initialize(message, length, 0, 0);
    }

    /**
     * Starts reading a new message of length bytes from offset.
     */
    public void initialize(byte[] message, int length, int messageVersion, int offset) {
        this.message = message;
        this.offset = offset;
        // For example, offset 10 and length 5 give end 15, so getLength() then returns 15, not 5.
        this.end = offset + length;
        this.messageVersion = messageVersion;
    }

    /**
     * @return the array holding the message
     */
    public byte[] getMessage() {
        return message;
    }

    /**
     * @return the index just past the message's last byte
     */
    public int getLength() {
        // Equals the message length only when the message starts at index 0.
        return end;
    }

    /**
     * @return the index of the next byte to read
     */
    public int getOffset() {
        return offset;
    }

    /**
     * @param offset the index of the next byte to read
     */
    public void setOffset(int offset) {
        // Not checked here; any later read compares against end through getRemainingLength.
        this.offset = offset;
    }

    /**
     * @return the number of bytes left to read
     */
    public int getRemainingLength() {
        return end - offset;
    }

    /**
     * @return true when every byte has been read
     */
    public boolean isEndOfMessage() {
        return offset >= end;
    }

    /**
     * @return version of the message format
     */
    public int getMessageVersion() {
        return messageVersion;
    }

    /**
     * Skips length bytes.
     * @return the index of the first byte skipped
     * @throws MiddlewareException STATUS_CODE_INVALID_LENGTH when fewer bytes are left
     */
    public int validateBytes(int length) throws MiddlewareException {
        // A length of 0 is accepted and returns the current offset without moving it.
        if (length < 0 || length > getRemainingLength()) {
            throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_LENGTH);
        }
        int start = offset;
        offset += length;
        return start;
    }

    /**
     * Skips length bytes, each of which must lie between minimum and maximum.
     * @return the index of the first byte skipped
     * @throws MiddlewareException STATUS_CODE_INVALID_FORMAT for a byte out of range
     */
    public int validateBytes(int length, int minimum, int maximum) throws MiddlewareException {
        // The range check runs after the cursor has moved, so a bad byte rewinds the cursor to
        // start before throwing.
        int start = validateBytes(length);
        for (int i = start; i < offset; i++) {
            int value = message[i] & 0xff;
            if (value < minimum || value > maximum) {
                offset = start;
                throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_FORMAT);
            }
        }
        return start;
    }

    /**
     * Copies the next length bytes into destination at destinationOffset.
     */
    public void validateBytesCopy(int length, byte[] destination, int destinationOffset) throws MiddlewareException {
        System.arraycopy(message, validateBytes(length), destination, destinationOffset, length);
    }

    /**
     * @return the next byte
     */
    public byte validateByteCopy() throws MiddlewareException {
        // validateBytes runs before the array is indexed, so reading past the end throws
        // MiddlewareException, never ArrayIndexOutOfBoundsException.
        return message[validateBytes(1)];
    }

    /**
     * @return the next byte as a boolean: 0 is false, 1 is true
     * @throws MiddlewareException STATUS_CODE_INVALID_FORMAT for any other value
     */
    public boolean validateBoolean() throws MiddlewareException {
        // The 0 to 1 range check has already rejected every other byte value, so the comparison
        // sees only 0 or 1.
        return 0 != message[validateBytes(1, 0, 1)];
    }

    /**
     * @return a string written by MessageBuilder.appendString
     */
    public String validateString() throws MiddlewareException {
        // If fewer than length bytes follow, validateBytes throws with the two prefix bytes
        // already consumed.
        int length = (int) validateUnsignedBinaryIntegral(Character.BYTES, MessageHandler.Endian.ENDIAN_LITTLE);
        return new String(message, validateBytes(length), length, StandardCharsets.UTF_8);
    }

    /**
     * @return the next length bytes as an unsigned integral
     */
    public long validateUnsignedBinaryIntegral(int length, MessageHandler.Endian endian) throws MiddlewareException {
        // The same 1 to 8 limit as MessageBuilder.appendUIntegral, so every length it can write
        // can be read back.
        if (length < 1 || length > Long.BYTES) {
            throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_LENGTH);
        }
        return MessageHandler.read(message, validateBytes(length), length, endian);
    }

    /**
     * @return the next length bytes as a two's complement integral
     */
    public long validateSignedBinaryIntegral(int length, MessageHandler.Endian endian) throws MiddlewareException {
        // Moves the value's top bit into bit 63, then shifts back arithmetically. For example, ff
        // fe with length 2 reads as 0xfffe, shift 48, giving -2. With length 8 the shift is 0.
        int shift = Long.SIZE - length * Byte.SIZE;
        return (validateUnsignedBinaryIntegral(length, endian) << shift) >> shift;
    }

    /**
     * @return the next unsigned byte
     */
    public short validateUnsignedBinaryIntegralByte() throws MiddlewareException {
        return (short) validateUnsignedBinaryIntegral(1, MessageHandler.Endian.ENDIAN_LITTLE);
    }

    /**
     * @return the next unsigned short
     */
    public char validateUnsignedBinaryIntegralShort(MessageHandler.Endian endian) throws MiddlewareException {
        return (char) validateUnsignedBinaryIntegral(Character.BYTES, endian);
    }

    /**
     * @return the next unsigned short, which must lie between minimum and maximum
     */
    public char validateUnsignedBinaryIntegralShort(long minimum, long maximum, MessageHandler.Endian endian) throws MiddlewareException {
        return (char) validateInRange(Character.BYTES, minimum, maximum, endian);
    }

    /**
     * @return the next unsigned int
     */
    public long validateUnsignedBinaryIntegralInt(MessageHandler.Endian endian) throws MiddlewareException {
        return validateUnsignedBinaryIntegral(Integer.BYTES, endian);
    }

    /**
     * @return the next unsigned int, which must lie between minimum and maximum
     */
    public long validateUnsignedBinaryIntegralInt(long minimum, long maximum, MessageHandler.Endian endian) throws MiddlewareException {
        return validateInRange(Integer.BYTES, minimum, maximum, endian);
    }

    /**
     * @param name what is read, named in the exception; may be null
     * @return the next signed int
     */
    public int validateSignedBinaryIntegralInt(MessageHandler.Endian endian, String name) throws MiddlewareException {
        return (int) validateSignedBinaryIntegral(Integer.BYTES, endian);
    }

    /**
     * Range failures here are STATUS_CODE_INVALID_PARAMETER and rewind the cursor, whereas a short
     * message still gives STATUS_CODE_INVALID_LENGTH.
     */
    private long validateInRange(int length, long minimum, long maximum, MessageHandler.Endian endian) throws MiddlewareException {
        int start = offset;
        long value = validateUnsignedBinaryIntegral(length, endian);
        if (value < minimum || value > maximum) {
            offset = start;
            throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_PARAMETER);
        }
        return value;
    }

    /**
     * Reads numberOfDigits ASCII decimal digits.
     * @param name what is read, named in the exception; may be null
     * @return the value, which must lie between minimum and maximum
     */
    public int validateUnsignedAsciiIntegralShort(int numberOfDigits, long minimum, long maximum, String name) throws MiddlewareException {
        return (int) validateUnsignedAsciiIntegralInt(numberOfDigits, minimum, maximum, name);
    }

    /**
     * Reads numberOfDigits ASCII decimal digits.
     * @param name what is read, named in the exception; may be null
     * @return the value, which must lie between minimum and maximum
     */
    public long validateUnsignedAsciiIntegralInt(int numberOfDigits, long minimum, long maximum, String name) throws MiddlewareException {
        // The '0' to '9' check runs first, so every byte in the loop is a digit. For example,
        // "042" gives 42.
        int start = validateBytes(numberOfDigits, '0', '9');
        long value = 0;
        for (int i = start; i < offset; i++) {
            value = value * 10 + (message[i] - '0');
        }
        if (value < minimum || value > maximum) {
            // Rewinds over all numberOfDigits so the field can be read again.
            offset = start;
            throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_PARAMETER, name);
        }
        return value;
    }

    /**
     * Reads 8 hexadecimal digits: 4 bytes, 2 digits a byte, in the given byte order.
     * @param name what is read, named in the exception; may be null
     * @return the unsigned value
     */
    public long validateAsciiHexadecimalLong(MessageHandler.Endian endian, String name) throws MiddlewareException {
        byte[] bytes = new byte[Integer.BYTES];
        // Pairs are stored in text order, and the chosen endian is applied only when the 4 bytes
        // are combined. For example, the text "78563412" read little endian gives 0x12345678.
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) validateAsciiHexadecimalShort(endian, name);
        }
        return MessageHandler.read(bytes, 0, bytes.length, endian);
    }

    /**
     * Reads 2 hexadecimal digits, the high one first.
     * @param name what is read, named in the exception; may be null
     * @return the byte they give
     */
    public char validateAsciiHexadecimalShort(MessageHandler.Endian endian, String name) throws MiddlewareException {
        int start = validateBytes(2);
        // Character.digit accepts both cases, so "aF" gives 0xaf. Any non-hex byte, including one
        // at or above 0x80, yields -1.
        int high = Character.digit(message[start], 16);
        int low = Character.digit(message[start + 1], 16);
        if (high < 0 || low < 0) {
            offset = start;
            throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_FORMAT, name);
        }
        return (char) (high << 4 | low);
    }
}
