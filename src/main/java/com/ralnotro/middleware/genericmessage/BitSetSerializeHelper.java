package com.ralnotro.middleware.genericmessage;

import com.ralnotro.middleware.activbase.MessageHandler;
import com.ralnotro.middleware.activbase.MessageValidator;
import com.ralnotro.middleware.activbase.MiddlewareException;

class BitSetSerializeHelper {
    /**
     * The header's length bits set the byte width of every integer in the bitset, each read
     * little-endian.
     */
    public static void validateUnknown(MessageValidator messageValidator, byte fieldHeader) throws MiddlewareException {
        int serializedLengthLength = FieldHeader.lengthBitsToIntegralLength(FieldHeader.length.getShifted(fieldHeader));
        messageValidator.validateUnsignedBinaryIntegral(serializedLengthLength, MessageHandler.Endian.ENDIAN_LITTLE); // bitset size
        int numberOfSetBits = (int)messageValidator.validateUnsignedBinaryIntegral(serializedLengthLength, MessageHandler.Endian.ENDIAN_LITTLE);
        // One index follows per set bit, so 3 set bits of width 2 skip 6 bytes.
        messageValidator.validateBytes(numberOfSetBits * serializedLengthLength);
    }
}
