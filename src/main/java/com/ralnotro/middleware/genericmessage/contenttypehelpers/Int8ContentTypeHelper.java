/*
 * Writes a Byte as a one-byte INT content field and reads it back as a signed little-endian
 * integer narrowed to byte. Any other content type is rejected as the wrong field type, the same
 * as in the other integer helpers that share the INT content type.
 */
package com.ralnotro.middleware.genericmessage.contenttypehelpers;

import com.ralnotro.middleware.StatusCode;
import com.ralnotro.middleware.activbase.ContentType;
import com.ralnotro.middleware.activbase.MessageBuilder;
import com.ralnotro.middleware.activbase.MessageHandler;
import com.ralnotro.middleware.activbase.MessageValidator;
import com.ralnotro.middleware.activbase.MiddlewareException;
import com.ralnotro.middleware.genericmessage.ContentTypeHelper;

public class Int8ContentTypeHelper<T> implements ContentTypeHelper<Byte>
{
    public Int8ContentTypeHelper()
    {
        
    }
    
    public ContentType getContentType(Byte value)
    {
        return ContentType.CONTENT_TYPE_INT;
    }

    public int getLengthLength(Byte value)
    {
        // One byte is reported for every value, since any byte fits in it, so unlike the wider
        // integer helpers there is no width calculation.
        return 1;
    }
    
    public void serialize(MessageBuilder messageBuilder, int numberOfBytes, Byte value) throws MiddlewareException
    {
        // byteValue is widened to the appender's parameter type, keeping its sign, and written at
        // the single-byte width.
        messageBuilder.appendUIntegral(value.byteValue(), numberOfBytes, MessageHandler.Endian.ENDIAN_LITTLE);
    }
    
    public Byte deserialize(MessageValidator messageValidator, ContentType contentType, int numberOfBytes) throws MiddlewareException
    {
        if (ContentType.CONTENT_TYPE_INT == contentType)
        {
            // The cast keeps only the low 8 bits, so a wider value found in the stream is
            // truncated rather than rejected.
            return (byte)messageValidator.validateSignedBinaryIntegral(numberOfBytes, MessageHandler.Endian.ENDIAN_LITTLE);
        }
        else
        {
            throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_FIELD_TYPE);
        }
    }
}
