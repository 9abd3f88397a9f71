/*
 * Skips a string field of unknown type by reading a little-endian length prefix and checking that
 * many payload bytes.
 */
package com.ralnotro.middleware.genericmessage;

import com.ralnotro.middleware.activbase.MessageHandler;
import com.ralnotro.middleware.activbase.MessageValidator;
import com.ralnotro.middleware.activbase.MiddlewareException;

class StringSerializeHelper
{
    public static void validateUnknown(MessageValidator messageValidator, byte fieldHeader) throws MiddlewareException
    {
        // There are two levels of length here: the header bits size the prefix, and the prefix
        // value sizes the string bytes.
        int serializedLengthLength = FieldHeader.lengthBitsToIntegralLength(FieldHeader.length.getShifted(fieldHeader));
        int serializedLength = (int)messageValidator.validateUnsignedBinaryIntegral(serializedLengthLength, MessageHandler.Endian.ENDIAN_LITTLE);
        messageValidator.validateBytes(serializedLength);
    }
}
