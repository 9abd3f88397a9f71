/*
 * Moves the validator past an associative sequence without keeping any of it. Each key and value
 * goes through MessageBase.validateUnknownField, so nested fields are skipped by the same path.
 */
package com.ralnotro.middleware.genericmessage;

import com.ralnotro.middleware.activbase.MessageHandler;
import com.ralnotro.middleware.activbase.MessageValidator;
import com.ralnotro.middleware.activbase.MiddlewareException;

class AssociativeSequenceSerializeHelper
{
    /**
     * Skips an associative sequence: the item count, as wide as the header's length bits say,
     * then per item a key and a value, each a field header and body.
     */
    public static void validateUnknown(MessageValidator messageValidator, byte fieldHeader) throws MiddlewareException
    {
        // The count is read little-endian and cast to int; for example, length bits 1 give 1 << 1
        // = 2 count bytes.
        int numberOfItems = (int)messageValidator.validateUnsignedBinaryIntegral(FieldHeader.lengthBitsToIntegralLength(FieldHeader.length.getShifted(fieldHeader)), MessageHandler.Endian.ENDIAN_LITTLE);

        for (int i = 0; i < numberOfItems; ++i)
        {
            // Each header byte is read before its body because validateUnknownField works out the
            // body's shape from it.
            byte keyFieldHeader = messageValidator.validateByteCopy();
            MessageBase.validateUnknownField(messageValidator, keyFieldHeader);

            byte valueFieldHeader = messageValidator.validateByteCopy();
            MessageBase.validateUnknownField(messageValidator, valueFieldHeader);
        }
    }
}
