/*
 * Wraps one int end point address and writes or reads it as exactly four little-endian bytes, so
 * getSerializedLength always matches what serialize appends and deserialize consumes.
 */
package com.ralnotro.middleware.system;

import com.ralnotro.middleware.activbase.MessageBuilder;
import com.ralnotro.middleware.activbase.MessageHandler;
import com.ralnotro.middleware.activbase.MessageValidator;
import com.ralnotro.middleware.activbase.MiddlewareException;

/**
 * Address of an end point, the same int a RequestId carries; -1 when unset.
 */
public class Address {
    /**
     * Integer.SIZE / Byte.SIZE is 32 / 8, that is 4 bytes.
     */
    private static final int SERIALIZED_LENGTH = Integer.SIZE / Byte.SIZE;

    /**
     * Not final, because deserialize overwrites it in place.
     */
    private int address;

    /**
     * Creates an unset address (-1).
     */
    public Address() {
        this(-1);
    }

    /**
     * Creates an address.
     *
     * @param address End point address
     */
    public Address(int address) {
        this.address = address;
    }

    /**
     * Gets the end point address.
     *
     * @return End point address
     */
    public int getAddress() {
        return address;
    }

    /**
     * Gets the serialized length.
     *
     * @return Number of bytes serialize writes
     */
    public int getSerializedLength() {
        return SERIALIZED_LENGTH;
    }

    /**
     * Writes the address as 4 bytes little-endian.
     *
     * @param messageBuilder Message builder
     * @throws MiddlewareException
     */
    public void serialize(MessageBuilder messageBuilder) throws MiddlewareException {
        messageBuilder.appendInt(address, MessageHandler.Endian.ENDIAN_LITTLE);
    }

    /**
     * Reads the address from 4 bytes little-endian.
     *
     * @param messageValidator Message validator
     * @throws MiddlewareException
     */
    public void deserialize(MessageValidator messageValidator) throws MiddlewareException {
        // The unsigned read gives a long from 0 to 0xFFFFFFFF, and the cast keeps the low 32 bits,
        // so negative addresses round-trip: -1 is written as FF FF FF FF, read as 4294967295 and
        // cast back to -1.
        address = (int)messageValidator.validateUnsignedBinaryIntegral(SERIALIZED_LENGTH, MessageHandler.Endian.ENDIAN_LITTLE);
    }
}
