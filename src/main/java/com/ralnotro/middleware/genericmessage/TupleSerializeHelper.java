/*
 * Validates a tuple field of unknown type. It works out the element count from the field header
 * and then hands each element, with its own header byte, to MessageBase.validateUnknownField.
 */
package com.ralnotro.middleware.genericmessage;

import com.ralnotro.middleware.StatusCode;
import com.ralnotro.middleware.activbase.MessageValidator;
import com.ralnotro.middleware.activbase.MiddlewareException;

class TupleSerializeHelper
{
    public static void validateUnknown(MessageValidator messageValidator, byte fieldHeader) throws MiddlewareException
    {
        short numberOfTupleElements = 0;
        // The length bits choose how the count is encoded. Width 1 is the shorthand with no count
        // byte, width 2 means a one-byte count follows, and any other width is rejected as an
        // invalid parameter.
        switch (FieldHeader.lengthBitsToIntegralLength(FieldHeader.length.getShifted(fieldHeader)))
        {
            case 1:
                // The shorthand field header may be used with a tuple of two elements
                numberOfTupleElements = 2;
                break;

            case 2:
                numberOfTupleElements = messageValidator.validateUnsignedBinaryIntegralByte();
                break;

            default:
                throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_PARAMETER);
        }

        // Every element starts with its own field header byte, and that byte decides how the
        // element is stepped over.
        for (short i = 0; i < numberOfTupleElements; ++i)
        {
            byte elementFieldHeader = messageValidator.validateByteCopy();
            MessageBase.validateUnknownField(messageValidator, elementFieldHeader);
        }
    }
}
