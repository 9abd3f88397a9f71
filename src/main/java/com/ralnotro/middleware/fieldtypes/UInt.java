/*
 * Holds a 64-bit integer in a long and leaves the wire format to the shared integral encoder, with
 * isSigned choosing unsigned or two's complement handling; SInt only overrides that switch. No
 * trailer is added, so the body is the value bytes alone. Printing and parsing pick the unsigned
 * or signed Long methods by the same switch, so the full range 0 to 2^64-1 round-trips through a
 * long.
 */
package com.ralnotro.middleware.fieldtypes;

import com.ralnotro.middleware.StatusCode;
import com.ralnotro.middleware.activbase.MessageBuilder;
import com.ralnotro.middleware.activbase.MessageValidator;
import com.ralnotro.middleware.activbase.MiddlewareException;

/**
 * Unsigned integer of up to 64 bits, serialized as a one-byte length and the value little endian
 * in the fewest of 1, 2, 4 or 8 bytes. SInt is the signed form.
 */
public class UInt extends BaseFieldType {
    public static final short FIELD_TYPE = FieldTypeConsts.FIELD_TYPE_UINT;

    // Unsigned, where a negative long stands for 2^63 or more; two's complement in SInt
    private long value;

    @Override
    public short getType() {
        return FIELD_TYPE;
    }

    /**
     * Returns whether the value is two's complement.
     *
     * @return False: the value is unsigned
     */
    boolean isSigned() {
        // Overridden by SInt; serialize, deserialize, getSerializedLength, toString and fromString
        // all consult it.
        return false;
    }

    /**
     * Sets the value.
     *
     * @param value Value to set, unsigned (two's complement in SInt)
     */
    public void set(long value) {
        this.value = value;
        isInitialized = true;
    }

    /**
     * Gets the value.
     *
     * @return The value, unsigned (two's complement in SInt)
     */
    public long getValue() {
        return value;
    }

    @Override
    public void assign(IFieldType fieldType) throws MiddlewareException {
        if (fieldType == this) {
            return;
        }
        checkAssignable(fieldType);
        UInt assignFrom = (UInt)fieldType;
        if (assignFrom.isInitialized) {
            set(assignFrom.value);
        }
        else {
            reset();
        }
    }

    @Override
    public void serialize(MessageBuilder messageBuilder, long maxSerializedBodyLength) throws MiddlewareException {
        checkInitialized();
        // Trailer 0: the body length counts only the value bytes.
        serializeIntegral(messageBuilder, value, isSigned(), 0, maxSerializedBodyLength);
    }

    @Override
    public void deserialize(MessageValidator messageValidator, long maxSerializedBodyLength) throws MiddlewareException {
        set(deserializeIntegral(messageValidator, isSigned(), 0, maxSerializedBodyLength));
    }

    @Override
    public long getSerializedLength() {
        // Length byte plus value bytes: 300 takes 2 bytes, so 3 in all.
        return isInitialized() ? 1 + getIntegralLength(value, isSigned()) : 0;
    }

    @Override
    public String toString() {
        // Unsigned printing shows a stored -1 as 18446744073709551615.
        return isInitialized() ? (isSigned() ? Long.toString(value) : Long.toUnsignedString(value)) : NOT_INITIALIZED_STRING;
    }

    @Override
    public void fromString(MessageValidator messageValidator) throws MiddlewareException {
        try {
            // parseUnsignedLong refuses a minus sign and anything above 2^64-1, and parseLong
            // refuses anything outside the long range; both failures become
            // STATUS_CODE_INVALID_FORMAT.
            String text = validateRemainingString(messageValidator);
            set(isSigned() ? Long.parseLong(text) : Long.parseUnsignedLong(text));
        }
        catch (NumberFormatException e) {
            throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_FORMAT);
        }
    }

    @Override
    public String getFromStringFormat() {
        return "0..18446744073709551615"; //$NON-NLS-1$
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || o.getClass() != this.getClass())
            return false;
        UInt rhs = (UInt)o;
        // Comparing classes keeps UInt 5 and SInt 5 apart, and two unset values are equal whatever
        // they store.
        return isInitialized == rhs.isInitialized && (!isInitialized || value == rhs.value);
    }

    @Override
    public int hashCode() {
        return isInitialized ? Long.hashCode(value) : 0;
    }
}
