package com.ralnotro.middleware.genericmessage;

import com.ralnotro.middleware.activbase.MessageValidator;
import com.ralnotro.middleware.activbase.MiddlewareException;

class MessageSerializeHelper {
    /**
     * Skips a nested message: header byte, one-byte field count, then per field an id, a header
     * byte and a body.
     */
    public static void validateUnknown(MessageValidator messageValidator, byte fieldHeader) throws MiddlewareException {
        messageValidator.validateByteCopy(); //fieldHeader
        short numberOfFields = messageValidator.validateUnsignedBinaryIntegralByte();
        for (int i=0; i<numberOfFields; i++){
            messageValidator.validateUnsignedBinaryIntegralByte(); // fieldId
            byte nestedFieldHeader = messageValidator.validateByteCopy();
            MessageBase.validateUnknownField(messageValidator, nestedFieldHeader);
        }
    }
}
