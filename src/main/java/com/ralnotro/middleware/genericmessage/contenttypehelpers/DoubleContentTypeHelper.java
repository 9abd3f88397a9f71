/*
 * Carries a Double as text. serialize appends Double.toString through the builder's string
 * encoding, and deserialize parses it back with Double.valueOf, turning parse failures into an
 * invalid-format error. getLengthLength returns a fixed 1, and numberOfBytes is not used in either
 * direction, so the string encoding alone sets the size of the body.
 */
package com.ralnotro.middleware.genericmessage.contenttypehelpers;

import com.ralnotro.middleware.StatusCode;
import com.ralnotro.middleware.activbase.ContentType;
import com.ralnotro.middleware.activbase.MessageBuilder;
import com.ralnotro.middleware.activbase.MessageValidator;
import com.ralnotro.middleware.activbase.MiddlewareException;
import com.ralnotro.middleware.genericmessage.ContentTypeHelper;

public class DoubleContentTypeHelper<T> implements ContentTypeHelper<Double>
{
    public ContentType getContentType(Double value)
    {
        return ContentType.CONTENT_TYPE_DOUBLE;
    }

    public int getLengthLength(Double value)
    {
        return 1;
    }
    
    public void serialize(MessageBuilder messageBuilder, int numberOfBytes, Double value) throws MiddlewareException
    {
        // toString output such as NaN or Infinity is accepted back by Double.valueOf, so these
        // values round-trip.
        messageBuilder.appendString(value.toString());
    }
    
    public Double deserialize(MessageValidator messageValidator, ContentType contentType, int numberOfBytes) throws MiddlewareException
    {
        if (ContentType.CONTENT_TYPE_DOUBLE != contentType)
        {
            throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_FIELD_TYPE);
        }
        try
        {
            return Double.valueOf(messageValidator.validateString());
        }
        catch (NumberFormatException e)
        {
            // NumberFormatException is unchecked; translating it keeps bad text within the
            // MiddlewareException contract of the helper interface.
            throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_FORMAT);
        }
    }
}
