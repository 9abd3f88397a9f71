/*
 * Encodes a BitSet sparsely as the bitset length, the number of set bits, and the index of each
 * set bit in ascending order. All three are little-endian at the same width. The width is sized
 * from length(), which is one more than the highest set bit, so the cardinality and every index
 * also fit in it. Reading rebuilds the set and rejects any index at or beyond the declared length.
 */
package com.ralnotro.middleware.genericmessage.contenttypehelpers;

import com.ralnotro.middleware.StatusCode;
import com.ralnotro.middleware.activbase.ContentType;
import com.ralnotro.middleware.activbase.MessageBuilder;
import com.ralnotro.middleware.activbase.MessageHandler;
import com.ralnotro.middleware.activbase.MessageValidator;
import com.ralnotro.middleware.activbase.MiddlewareException;
import com.ralnotro.middleware.activbase.SmallestIntegralSize;
import com.ralnotro.middleware.genericmessage.ContentTypeHelper;

import java.util.BitSet;

public class BitsetContentTypeHelper implements ContentTypeHelper<BitSet>
{
    public int getLengthLength(BitSet value)
    {
        // length() is the highest set bit plus one, or 0 for an empty set. For example, bits {3,9}
        // give length 10.
        return SmallestIntegralSize.getSmallestIntegralSize(value.length());
    }
    
    public ContentType getContentType(BitSet bitset)
    {
        return ContentType.CONTENT_TYPE_BITSET;
    }
    
    public void serialize(MessageBuilder messageBuilder, int numberOfBytes, BitSet bitset) throws MiddlewareException
    {
        messageBuilder.appendUIntegral(bitset.length(), numberOfBytes, MessageHandler.Endian.ENDIAN_LITTLE);
        // The cardinality tells the reader how many indices follow. An empty set writes 0 and 0
        // and nothing more.
        messageBuilder.appendUIntegral(bitset.cardinality(), numberOfBytes, MessageHandler.Endian.ENDIAN_LITTLE);
        
        // Scanning up to length() reaches every set bit, so {3,9} is written as 10, 2, 3, 9.
        for (int i = 0; i < bitset.length(); ++i)
        {
            if (bitset.get(i))
            {
                messageBuilder.appendUIntegral(i, numberOfBytes, MessageHandler.Endian.ENDIAN_LITTLE);
            }
        }
    }

    public BitSet deserialize(MessageValidator messageValidator, ContentType contentType, int numberOfBytes) throws MiddlewareException
    {
        if (ContentType.CONTENT_TYPE_BITSET == contentType)
        {
            int bitsetSize = (int)messageValidator.validateUnsignedBinaryIntegral(numberOfBytes, MessageHandler.Endian.ENDIAN_LITTLE);
            // The declared size presizes storage and bounds the indices. The rebuilt set's
            // length() comes from its highest set bit, not from this size.
            BitSet bitset = new BitSet(bitsetSize);
            int numberOfSetBits = (int)messageValidator.validateUnsignedBinaryIntegral(numberOfBytes, MessageHandler.Endian.ENDIAN_LITTLE);
            for (int i = 0; i < numberOfSetBits; ++i)
            {
                int bitIndex = (int)messageValidator.validateUnsignedBinaryIntegral(numberOfBytes, MessageHandler.Endian.ENDIAN_LITTLE);
                // Valid indices run from 0 to size minus one, so an index equal to the size is
                // also rejected. A repeated index sets the same bit again and is accepted.
                if (bitIndex >= bitsetSize)
                {
                    throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_FORMAT);
                }
                
                bitset.set(bitIndex);
            }
            return bitset;
        }
        else
        {
            throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_FIELD_TYPE);
        }
    }
}
