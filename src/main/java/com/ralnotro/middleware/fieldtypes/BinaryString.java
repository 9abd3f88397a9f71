/*
 * Holds a byte string in its own array, copying on every set so that no caller buffer is ever
 * shared. serialize and deserialize move a 2-byte length prefix and the bytes, and deserialize
 * copies out of the message. fromString takes all remaining text bytes as the value.
 */
package com.ralnotro.middleware.fieldtypes;

import com.ralnotro.middleware.activbase.MessageBuilder;
import com.ralnotro.middleware.activbase.MessageHandler;
import com.ralnotro.middleware.activbase.MessageValidator;
import com.ralnotro.middleware.activbase.MiddlewareException;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * String of up to 65535 bytes, serialized as its length in 2 bytes little endian, then the bytes.
 * Its text form is the bytes themselves.
 */
public class BinaryString extends BaseFieldType {
    public static final short FIELD_TYPE = FieldTypeConsts.FIELD_TYPE_BINARY_STRING;

    /**
     * The largest length the 2-byte prefix can hold.
     */
    private static final int MAX_LENGTH = 0xffff;

    /**
     * Null until the first set, and kept but ignored after reset.
     */
    private byte[] data;

    @Override
    public short getType() {
        return FIELD_TYPE;
    }

    /**
     * Sets the value to a copy of length bytes of data from offset.
     *
     * @param data Buffer holding the bytes
     * @param offset Offset of the bytes in data
     * @param length Number of bytes
     */
    public void set(byte[] data, int offset, int length) {
        // copyOfRange copies, so later changes to the caller's buffer do not reach this field.
        this.data = Arrays.copyOfRange(data, offset, offset + length);
        isInitialized = true;
    }

    /**
     * Gets the bytes.
     *
     * @return The bytes, getLength() of them; meaningful only when initialized
     */
    public byte[] get() {
        return data;
    }

    /**
     * Gets the number of bytes.
     *
     * @return Number of bytes, 0 when not initialized
     */
    public int getLength() {
        // Guarded by the flag because data is null before the first set and stale after reset.
        return isInitialized() ? data.length : 0;
    }

    @Override
    public void assign(IFieldType fieldType) throws MiddlewareException {
        if (fieldType == this) {
            return;
        }
        checkAssignable(fieldType);
        BinaryString assignFrom = (BinaryString)fieldType;
        // The source's bytes are copied through set, so the two fields never share an array.
        if (assignFrom.isInitialized) {
            set(assignFrom.data, 0, assignFrom.data.length);
        }
        else {
            reset();
        }
    }

    @Override
    public void serialize(MessageBuilder messageBuilder, long maxSerializedBodyLength) throws MiddlewareException {
        checkInitialized();
        // Capped at 65535 even when the caller allows more, because the length has only 2 bytes.
        // The check comes before anything is appended.
        checkBodyLength(data.length, Math.min(MAX_LENGTH, maxSerializedBodyLength));
        // The char cast keeps the low 16 bits, unsigned, so 65535 is written as 0xFF, 0xFF.
        messageBuilder.appendUShort((char)data.length, MessageHandler.Endian.ENDIAN_LITTLE);
        messageBuilder.appendBytes(data, 0, data.length);
    }

    @Override
    public void deserialize(MessageValidator messageValidator, long maxSerializedBodyLength) throws MiddlewareException {
        int length = messageValidator.validateUnsignedBinaryIntegralShort(MessageHandler.Endian.ENDIAN_LITTLE);
        // The limit is checked before the bytes are consumed and copied.
        checkBodyLength(length, maxSerializedBodyLength);
        set(messageValidator.getMessage(), messageValidator.validateBytes(length), length);
    }

    @Override
    public long getSerializedLength() {
        // Character.BYTES is the 2-byte length prefix, so a 10-byte value serializes to 12 bytes.
        return isInitialized() ? Character.BYTES + data.length : 0;
    }

    /**
     * Returns the bytes as text, one character a byte.
     */
    @Override
    public String toString() {
        // ISO-8859-1 maps each byte from 0 to 255 to the character with that code, so the string
        // has exactly getLength characters.
        return isInitialized() ? new String(data, StandardCharsets.ISO_8859_1) : NOT_INITIALIZED_STRING;
    }

    @Override
    public void fromString(MessageValidator messageValidator) throws MiddlewareException {
        // The whole remainder becomes the value, leaving the validator at its end.
        int length = messageValidator.getRemainingLength();
        set(messageValidator.getMessage(), messageValidator.validateBytes(length), length);
    }

    @Override
    public String getFromStringFormat() {
        return ""; //$NON-NLS-1$
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || o.getClass() != this.getClass())
            return false;
        BinaryString rhs = (BinaryString)o;
        // Contents are compared, not array identity, and two uninitialized strings are equal.
        return isInitialized == rhs.isInitialized && (!isInitialized || Arrays.equals(data, rhs.data));
    }

    @Override
    public int hashCode() {
        return isInitialized ? Arrays.hashCode(data) : 0;
    }
}
