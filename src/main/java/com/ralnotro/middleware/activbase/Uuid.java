/*
 * Wraps a random java.util.UUID as two longs and writes and reads it as 16 big endian bytes
 * through MessageBuilder and MessageValidator. deserialize overwrites the random value the
 * constructor made. Equality and hashing depend only on the two longs.
 */
package com.ralnotro.middleware.activbase;

import java.util.UUID;

/**
 * A random universally unique identifier, serialized as its 16 bytes.
 */
public class Uuid {
    /**
     * Two 8-byte longs.
     */
    private static final int SERIALIZED_LENGTH = 16;

    private long mostSignificantBits;
    private long leastSignificantBits;

    /**
     * Creates a new random (version 4) identifier.
     */
    public Uuid() {
        UUID uuid = UUID.randomUUID();
        mostSignificantBits = uuid.getMostSignificantBits();
        leastSignificantBits = uuid.getLeastSignificantBits();
    }

    /**
     * @return the number of bytes serialize writes
     */
    public static int getSerializedLength() {
        return SERIALIZED_LENGTH;
    }

    /**
     * Appends the 16 bytes, most significant first.
     */
    public void serialize(MessageBuilder messageBuilder) throws MiddlewareException {
        // Big endian with the most significant long first, so the bytes follow the order of the
        // UUID's usual hex text.
        messageBuilder.appendUIntegral(mostSignificantBits, Long.BYTES, MessageHandler.Endian.ENDIAN_BIG);
        messageBuilder.appendUIntegral(leastSignificantBits, Long.BYTES, MessageHandler.Endian.ENDIAN_BIG);
    }

    /**
     * Reads the 16 bytes written by serialize.
     */
    public void deserialize(MessageValidator messageValidator) throws MiddlewareException {
        // Reads in serialize's order. If the second read fails, the most significant half has
        // already been replaced.
        mostSignificantBits = messageValidator.validateUnsignedBinaryIntegral(Long.BYTES, MessageHandler.Endian.ENDIAN_BIG);
        leastSignificantBits = messageValidator.validateUnsignedBinaryIntegral(Long.BYTES, MessageHandler.Endian.ENDIAN_BIG);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Uuid && ((Uuid) other).mostSignificantBits == mostSignificantBits
            && ((Uuid) other).leastSignificantBits == leastSignificantBits;
    }

    @Override
    public int hashCode() {
        // Matches equals, and gives the same hash java.util.UUID gives for the same bits.
        return new UUID(mostSignificantBits, leastSignificantBits).hashCode();
    }

}
