/*
 * Handles Long values as INT content fields. The write width comes from SmallestIntegralSize for
 * the value, and the read is a signed little-endian integer of whatever width the field header
 * gives. Any content type other than INT is refused with an invalid-field-type error.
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

public class Int32ContentTypeHelper<T> implements ContentTypeHelper<Long>
{
    public Int32ContentTypeHelper()
    {
        
    }
    
    public ContentType getContentType(Long value)
    {
        return ContentType.CONTENT_TYPE_INT;
    }

    public int getLengthLength(Long value)
    {
        // Passing the Long unboxes it, so a null value throws NullPointerException before any
        // width is chosen.
        return SmallestIntegralSize.getSmallestIntegralSize(value);
    }
    
    public void serialize(MessageBuilder messageBuilder, int numberOfBytes, Long value) throws MiddlewareException
    {
        // The value goes through the unsigned appender at the width from getLengthLength. The
        // reader takes its width from the field header, so the two must agree.
        messageBuilder.appendUIntegral(value, numberOfBytes, MessageHandler.Endian.ENDIAN_LITTLE);
    }
    
    public Long deserialize(MessageValidator messageValidator, ContentType contentType, int numberOfBytes) throws MiddlewareException
    {
        if (ContentType.CONTENT_TYPE_INT == contentType)
        {
            // No narrowing is applied: the signed value read at the header's width is returned as
            // a full long.
            return messageValidator.validateSignedBinaryIntegral(numberOfBytes, MessageHandler.Endian.ENDIAN_LITTLE);
        }
        else
        {
            throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_FIELD_TYPE);
        }
    }
}
