/*
 * Encodes a Boolean with no body at all; the value travels in the length bits of the field header.
 * getLengthLength reports 2 for true and 1 for false, serialize writes nothing, and deserialize
 * maps the length it is given back to the value.
 */
package com.ralnotro.middleware.genericmessage.contenttypehelpers;

import com.ralnotro.middleware.StatusCode;
import com.ralnotro.middleware.activbase.ContentType;
import com.ralnotro.middleware.activbase.MessageBuilder;
import com.ralnotro.middleware.activbase.MessageValidator;
import com.ralnotro.middleware.activbase.MiddlewareException;
import com.ralnotro.middleware.genericmessage.ContentTypeHelper;

public class BooleanContentTypeHelper<T> implements ContentTypeHelper<Boolean>
{
    public ContentType getContentType(Boolean value)
    {
        return ContentType.CONTENT_TYPE_BOOL;
    }

    public int getLengthLength(Boolean value)
    {
        // Unboxing the argument means a null Boolean throws NullPointerException here.
        return value ? 2 : 1;
    }
    
    /**
     * Nothing is appended because the length from getLengthLength already carries the value and
     * deserialize reads no body. Any bytes written here would be read as the next field.
     */
    public void serialize(MessageBuilder messageBuilder, int numberOfBytes, Boolean value) throws MiddlewareException
    {
    }
    
    public Boolean deserialize(MessageValidator messageValidator, ContentType contentType, int numberOfBytes) throws MiddlewareException
    {
        Boolean value;
        if (ContentType.CONTENT_TYPE_BOOL == contentType)
        {
            // A length other than 1 or 2 is malformed data, not a type mismatch.
            switch (numberOfBytes)
            {
                case 1:
                    value = Boolean.FALSE;
                    break;
                    
                case 2:
                    value = Boolean.TRUE;
                    break;
                    
                default:
                    throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_FORMAT);
            }
        }
        else
        {
            throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_FIELD_TYPE);
        }
        
        return value;
    }
}
