/*
 * Skips a signed integer field of unknown type. The value is stored inline, so the length bits of
 * the header give the byte count directly and no length prefix is read.
 */
package com.ralnotro.middleware.genericmessage;

import com.ralnotro.middleware.activbase.MessageValidator;
import com.ralnotro.middleware.activbase.MiddlewareException;

class SignedIntegralSerializeHelper
{
    public static void validateUnknown(MessageValidator messageValidator, byte fieldHeader) throws MiddlewareException
    {
        int integralLength = FieldHeader.lengthBitsToIntegralLength(FieldHeader.length.getShifted(fieldHeader));
        messageValidator.validateBytes(integralLength);
    }
}
