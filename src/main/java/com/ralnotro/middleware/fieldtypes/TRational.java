/*
 * Extends Rational with a tick direction carried in one extra byte after the scale. Serialization
 * uses Rational's trailer hook so that a single body length covers numerator, scale and tick.
 * Deserialization tells the decoder that two bytes follow the numerator. Rational's own set does
 * not touch the tick, so every path that changes the value sets it explicitly afterwards.
 */
package com.ralnotro.middleware.fieldtypes;

import com.ralnotro.middleware.StatusCode;
import com.ralnotro.middleware.activbase.MessageBuilder;
import com.ralnotro.middleware.activbase.MessageValidator;
import com.ralnotro.middleware.activbase.MiddlewareException;

/**
 * Rational with the direction of its last tick. Serialized as Rational, with the tick in one more
 * byte that the body length counts. Its text form is the rational followed by the tick's symbol.
 */
public class TRational extends Rational {
    public static final short FIELD_TYPE = FieldTypeConsts.FIELD_TYPE_TRATIONAL;

    /**
     * Tick direction; the ordinal is serialized.
     */
    public enum Tick {
        /**
         * The ordinal is what serialize writes, so the order of these constants is part of the
         * wire format: reordering or inserting one changes what existing messages mean.
         */
        TICK_NONE(""), //$NON-NLS-1$
        TICK_UP("+"), //$NON-NLS-1$
        TICK_DOWN("-"), //$NON-NLS-1$
        TICK_UNCHANGED("="); //$NON-NLS-1$

        private final String symbol;

        private Tick(String symbol) {
            this.symbol = symbol;
        }

        /**
         * Returns the tick with the given ordinal.
         *
         * @throws MiddlewareException STATUS_CODE_INVALID_FORMAT if no tick has it
         */
        static Tick fromOrdinal(int ordinal) throws MiddlewareException {
            // With four ticks, any ordinal of 4 or more is refused; the unsigned byte read in
            // deserialize can never be negative.
            if (ordinal >= values().length) {
                throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_FORMAT);
            }
            return values()[ordinal];
        }
    }

    /**
     * Defaults to no tick, which adds no symbol to the text.
     */
    private Tick tick = Tick.TICK_NONE;

    @Override
    public short getType() {
        return FIELD_TYPE;
    }

    /**
     * Sets the value to numerator / 10^scale with its tick.
     *
     * @param numerator Numerator
     * @param scale Number of decimal places, 0 to 255
     * @param tick Tick direction
     * @throws MiddlewareException STATUS_CODE_INVALID_PARAMETER for a scale out of range
     */
    public void set(long numerator, int scale, Tick tick) throws MiddlewareException {
        set(numerator, scale);
        // Set after the rational, so a refused scale also leaves the tick unchanged.
        this.tick = tick;
    }

    /**
     * Gets the tick.
     *
     * @return Tick direction
     */
    public Tick getTick() {
        return tick;
    }

    @Override
    public void assign(IFieldType fieldType) throws MiddlewareException {
        super.assign(fieldType);
        // Runs after super.assign, which throws for a field of another type; the tick is copied
        // even from an unset source.
        tick = ((TRational)fieldType).tick;
    }

    @Override
    public void serialize(MessageBuilder messageBuilder, long maxSerializedBodyLength) throws MiddlewareException {
        // Trailer 1 makes the body length count the tick byte appended next: 12345 at scale 2 with
        // a tick gives a body of 4 bytes and a field of 5 bytes.
        serialize(messageBuilder, maxSerializedBodyLength, 1);
        messageBuilder.appendUByte((short)tick.ordinal());
    }

    @Override
    public void deserialize(MessageValidator messageValidator, long maxSerializedBodyLength) throws MiddlewareException {
        // 2 covers the scale and tick bytes that follow the numerator.
        long numerator = deserializeIntegral(messageValidator, true, 2, maxSerializedBodyLength);
        int scale = messageValidator.validateUnsignedBinaryIntegralByte();
        set(numerator, scale, Tick.fromOrdinal(messageValidator.validateUnsignedBinaryIntegralByte()));
    }

    @Override
    public long getSerializedLength() {
        // One byte more than Rational, for the tick.
        return isInitialized() ? 1 + super.getSerializedLength() : 0;
    }

    @Override
    public String toString() {
        return isInitialized() ? super.toString() + tick.symbol : NOT_INITIALIZED_STRING;
    }

    @Override
    public void fromString(MessageValidator messageValidator) throws MiddlewareException {
        String text = validateRemainingString(messageValidator);
        Tick tick = Tick.TICK_NONE;
        for (Tick t : Tick.values()) {
            // Picks the tick by the text's ending: "-1.5-" is TICK_DOWN with rational "-1.5",
            // "123.45+" is TICK_UP, and "1.5" keeps TICK_NONE, which has no symbol and is never
            // matched here.
            if (!t.symbol.isEmpty() && text.endsWith(t.symbol)) {
                tick = t;
            }
        }
        set(text.substring(0, text.length() - tick.symbol.length()));
        // Assigned only after set succeeds, so text that is refused leaves the old tick.
        this.tick = tick;
    }

    @Override
    public String getFromStringFormat() {
        return super.getFromStringFormat() + "[+|-|=]"; //$NON-NLS-1$
    }

    @Override
    public boolean equals(Object o) {
        // super.equals checks the class first, so the cast is reached only for a TRational.
        return super.equals(o) && tick == ((TRational)o).tick;
    }

    @Override
    public int hashCode() {
        return 31 * super.hashCode() + tick.ordinal();
    }
}
