/*
 * Holds a decimal as a long numerator and a power-of-ten scale, with the value numerator /
 * 10^scale. The numerator goes through the shared integral encoder with a body length that also
 * counts the scale byte plus any trailer a subclass appends; this is how TRational adds its tick
 * under the same length byte. Text is parsed and printed through BigDecimal. Equality compares the
 * stored representation, so 1.5 and 1.50 are different values.
 */
package com.ralnotro.middleware.fieldtypes;

import com.ralnotro.middleware.StatusCode;
import com.ralnotro.middleware.activbase.MessageBuilder;
import com.ralnotro.middleware.activbase.MessageValidator;
import com.ralnotro.middleware.activbase.MiddlewareException;

import java.math.BigDecimal;

/**
 * Decimal number: a signed numerator over 10 to the power of scale (0 to 255). Serialized as a
 * one-byte body length, the numerator little endian in the fewest of 1, 2, 4 or 8 bytes of two's
 * complement, then the scale in one byte.
 */
public class Rational extends BaseFieldType {
    public static final short FIELD_TYPE = FieldTypeConsts.FIELD_TYPE_RATIONAL;

    /**
     * The scale is written in one unsigned byte, hence 255.
     */
    private static final int MAX_SCALE = 0xff;

    private long numerator;
    private int scale;

    @Override
    public short getType() {
        return FIELD_TYPE;
    }

    /**
     * Sets the value to numerator / 10^scale.
     *
     * @param numerator Numerator
     * @param scale Number of decimal places, 0 to 255
     * @throws MiddlewareException STATUS_CODE_INVALID_PARAMETER for a scale out of range
     */
    public void set(long numerator, int scale) throws MiddlewareException {
        // Keeps the scale within the unsigned byte that serialize writes.
        if (scale < 0 || scale > MAX_SCALE) {
            throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_PARAMETER);
        }
        this.numerator = numerator;
        this.scale = scale;
        isInitialized = true;
    }

    /**
     * Gets the numerator.
     *
     * @return The numerator
     */
    public long getNumerator() {
        return numerator;
    }

    /**
     * Gets the scale.
     *
     * @return Number of decimal places
     */
    public int getScale() {
        return scale;
    }

    @Override
    public void assign(IFieldType fieldType) throws MiddlewareException {
        if (fieldType == this) {
            return;
        }
        checkAssignable(fieldType);
        Rational assignFrom = (Rational)fieldType;
        if (assignFrom.isInitialized) {
            set(assignFrom.numerator, assignFrom.scale);
        }
        else {
            reset();
        }
    }

    @Override
    public void serialize(MessageBuilder messageBuilder, long maxSerializedBodyLength) throws MiddlewareException {
        serialize(messageBuilder, maxSerializedBodyLength, 0);
    }

    /**
     * Serializes the rational with a body length that also counts trailerLength bytes the caller
     * appends next.
     */
    void serialize(MessageBuilder messageBuilder, long maxSerializedBodyLength, int trailerLength) throws MiddlewareException {
        checkInitialized();
        // The 1 counts the scale byte in the body length. For 12345 at scale 2 the numerator takes
        // 2 bytes, the body 3 bytes and the whole field 4 bytes.
        serializeIntegral(messageBuilder, numerator, true, 1 + trailerLength, maxSerializedBodyLength);
        // Written after the numerator, into the room the body length already reserved for it.
        messageBuilder.appendUByte((short)scale);
    }

    @Override
    public void deserialize(MessageValidator messageValidator, long maxSerializedBodyLength) throws MiddlewareException {
        // The 1 tells the decoder that one scale byte follows the numerator in the body; that byte
        // is read unsigned, so set never refuses its scale.
        long numerator = deserializeIntegral(messageValidator, true, 1, maxSerializedBodyLength);
        set(numerator, messageValidator.validateUnsignedBinaryIntegralByte());
    }

    @Override
    public long getSerializedLength() {
        // Length byte plus scale byte plus numerator bytes; in the 12345 example, 2 + 2 = 4.
        return isInitialized() ? 2 + getIntegralLength(numerator, true) : 0;
    }

    /**
     * Returns the value as a plain decimal, for example 123.45 for 12345 at scale 2.
     */
    @Override
    public String toString() {
        // toPlainString never uses exponent notation, so numerator 5 at scale 3 prints 0.005.
        return isInitialized() ? BigDecimal.valueOf(numerator, scale).toPlainString() : NOT_INITIALIZED_STRING;
    }

    @Override
    public void fromString(MessageValidator messageValidator) throws MiddlewareException {
        set(validateRemainingString(messageValidator));
    }

    /**
     * Sets the value from a plain decimal.
     *
     * @throws MiddlewareException STATUS_CODE_INVALID_FORMAT for text that is no decimal or whose
     *         digits do not fit a long numerator, STATUS_CODE_INVALID_PARAMETER for an exponent
     *         that leaves the scale outside 0 to 255
     */
    void set(String text) throws MiddlewareException {
        try {
            // BigDecimal keeps trailing zeros in its scale, so "1.50" gives numerator 150 at scale
            // 2, while "1E+3" gives scale -3, which set refuses.
            BigDecimal value = new BigDecimal(text);
            set(value.unscaledValue().longValueExact(), value.scale());
        }
        catch (NumberFormatException | ArithmeticException e) {
            // Reached for text that is not a number, or for a numerator beyond a long, such as
            // twenty nines, where longValueExact throws; the MiddlewareException from set is not
            // caught here.
            throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_FORMAT);
        }
    }

    @Override
    public String getFromStringFormat() {
        return "[-]n[.d]"; //$NON-NLS-1$
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || o.getClass() != this.getClass())
            return false;
        Rational rhs = (Rational)o;
        // Two unset values are equal whatever their stored fields hold.
        return isInitialized == rhs.isInitialized && (!isInitialized || (numerator == rhs.numerator && scale == rhs.scale));
    }

    @Override
    public int hashCode() {
        // Unset values hash to 0, in line with equals ignoring their fields.
        return isInitialized ? 31 * Long.hashCode(numerator) + scale : 0;
    }
}
