/*
 * Maps Address values to the object content type. Writing emits the body length as a little-endian
 * prefix, then the address's own serialization. Reading takes that prefix, lets
 * Address.deserialize consume the body, and compares the bytes actually consumed against the
 * prefix. A mismatch is rejected, so getSerializedLength and Address.serialize must agree.
 */
package com.ralnotro.middleware.genericmessage.contenttypehelpers;

import com.ralnotro.middleware.StatusCode;
import com.ralnotro.middleware.activbase.ContentType;
import com.ralnotro.middleware.activbase.MessageBuilder;
import com.ralnotro.middleware.activbase.MessageHandler;
import com.ralnotro.middleware.activbase.MessageValidator;
import com.ralnotro.middleware.activbase.MiddlewareException;
import com.ralnotro.middleware.genericmessage.ContentTypeHelper;
import com.ralnotro.middleware.system.Address;

public class AddressContentTypeHelper<T> implements ContentTypeHelper<Address>
{
    public AddressContentTypeHelper()
    {
        
    }
    
    @Override
    public ContentType getContentType(Address value)
    {
        return ContentType.CONTENT_TYPE_OBJECT;
    }

    @Override
    public int getLengthLength(Address address)
    {
        // Byte.SIZE / Byte.SIZE is just 1, so the prefix that serialize writes is one byte wide
        // when the caller passes this value back as numberOfBytes.
        return Byte.SIZE / Byte.SIZE;
    }

    @Override
    public void serialize(MessageBuilder messageBuilder, int numberOfBytes, Address address) throws MiddlewareException
    {
        // The prefix is written before the body, so the length reported here must equal the number
        // of bytes that address.serialize appends.
        messageBuilder.appendUIntegral(address.getSerializedLength(), numberOfBytes, MessageHandler.Endian.ENDIAN_LITTLE);
        address.serialize(messageBuilder);
    }

    @Override
    public Address deserialize(MessageValidator messageValidator, ContentType contentType, int numberOfBytes) throws MiddlewareException
    {
        Address value = new Address();
        
        if (ContentType.CONTENT_TYPE_OBJECT == contentType)
        {
            int serializedLength = (int)messageValidator.validateUnsignedBinaryIntegral(numberOfBytes, MessageHandler.Endian.ENDIAN_LITTLE);
            // Recording the offset before the body lets the check below measure what
            // Address.deserialize consumed. A prefix of 12 with offsets 40 to 52 passes; 40 to 50
            // fails as invalid format.
            int preBodyOffset = messageValidator.getOffset();
        
            value.deserialize(messageValidator);
            
            if (serializedLength != messageValidator.getOffset() - preBodyOffset)
            {
                throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_FORMAT);
            }
        }
        else
        {
            // Any other content type is a type mismatch rather than malformed data, so it gets a
            // different status code.
            throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_FIELD_TYPE);
        }
        
        return value;
    }
}
