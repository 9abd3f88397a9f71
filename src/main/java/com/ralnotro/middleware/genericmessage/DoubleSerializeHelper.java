package com.ralnotro.middleware.genericmessage;

import com.ralnotro.middleware.activbase.MessageHandler;
import com.ralnotro.middleware.activbase.MessageValidator;
import com.ralnotro.middleware.activbase.MiddlewareException;

class DoubleSerializeHelper {
    public static void validateUnknown(MessageValidator messageValidator, byte fieldHeader) throws MiddlewareException {
        // The body is a 2-byte little-endian length followed by that many bytes, all skipped.
        int stringLength = (int)messageValidator.validateUnsignedBinaryIntegral(2, MessageHandler.Endian.ENDIAN_LITTLE);
        messageValidator.validateBytes(stringLength);
    }
}
