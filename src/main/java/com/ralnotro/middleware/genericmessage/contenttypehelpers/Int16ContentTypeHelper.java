/*
 * Writes a Short as an INT content field, at a width that SmallestIntegralSize picks from the
 * value, and reads it back as a signed little-endian integer narrowed to short. The INT content
 * type is shared with the other integer helpers, so the Java type of the helper, not the wire
 * data, decides how far a value is narrowed on reading.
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

public class Int16ContentTypeHelper<T> implements ContentTypeHelper<Short>
{
    public Int16ContentTypeHelper()
    {
        
    }
    
    public ContentType getContentType(Short value)
    {
        return ContentType.CONTENT_TYPE_INT;
    }

    public int getLengthLength(Short value)
    {
        // The width is worked out from the value itself rather than fixed at two bytes. The caller
        // must hand the same width to serialize as numberOfBytes.
        return SmallestIntegralSize.getSmallestIntegralSize(value.shortValue());
    }
    
    public void serialize(MessageBuilder messageBuilder, int numberOfBytes, Short value) throws MiddlewareException
    {
        // The reader learns this width from the field header, so the width written here must match
        // the one reported by getLengthLength.
        messageBuilder.appendUIntegral(value.shortValue(), numberOfBytes, MessageHandler.Endian.ENDIAN_LITTLE);
    }
    
    public Short deserialize(MessageValidator messageValidator, ContentType contentType, int numberOfBytes) throws MiddlewareException
    {
        if (ContentType.CONTENT_TYPE_INT == contentType)
        {
            // The cast keeps only the low 16 bits, so a wider value in the stream is truncated
            // rather than rejected.
            return (short)messageValidator.validateSignedBinaryIntegral(numberOfBytes, MessageHandler.Endian.ENDIAN_LITTLE);
        }
        else
        {
            throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_FIELD_TYPE);
        }
    }
}
