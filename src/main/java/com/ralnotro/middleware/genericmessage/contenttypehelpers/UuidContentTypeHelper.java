/*
 * Encodes a Uuid as an object field: a length prefix followed by the Uuid's own serialization. On
 * reading, it checks that the bytes the Uuid consumed match the declared length.
 */
package com.ralnotro.middleware.genericmessage.contenttypehelpers;

import com.ralnotro.middleware.StatusCode;
import com.ralnotro.middleware.activbase.ContentType;
import com.ralnotro.middleware.activbase.MessageBuilder;
import com.ralnotro.middleware.activbase.MessageHandler;
import com.ralnotro.middleware.activbase.MessageValidator;
import com.ralnotro.middleware.activbase.MiddlewareException;
import com.ralnotro.middleware.activbase.SmallestIntegralSize;
import com.ralnotro.middleware.activbase.Uuid;
import com.ralnotro.middleware.genericmessage.ContentTypeHelper;

public class UuidContentTypeHelper<T> implements ContentTypeHelper<Uuid> {
	@Override
	public ContentType getContentType(Uuid t) {
		return ContentType.CONTENT_TYPE_OBJECT;
	}	
	
	@Override
	public int getLengthLength(Uuid t) {
		// The prefix width is sized for a 16-byte body, whatever the value.
		return SmallestIntegralSize.getSmallestIntegralSize(16L);
	}	
	
	@Override
	public void serialize(MessageBuilder messageBuilder, int numberOfBytes, Uuid value) throws MiddlewareException {
		messageBuilder.appendUIntegral(Uuid.getSerializedLength(), numberOfBytes, MessageHandler.Endian.ENDIAN_LITTLE);
		value.serialize(messageBuilder);
	}
	
	@Override
	public Uuid deserialize(MessageValidator messageValidator, ContentType contentType, int numberOfBytes) throws MiddlewareException {
		Uuid value = new Uuid();
		
		if (ContentType.CONTENT_TYPE_OBJECT == contentType) {
			int serializedLength = (int)messageValidator.validateUnsignedBinaryIntegral(numberOfBytes, MessageHandler.Endian.ENDIAN_LITTLE);
			
			// The offset before the body is recorded so the bytes consumed by value.deserialize
			// can be measured.
			int preBodyOffset = messageValidator.getOffset();
			
			value.deserialize(messageValidator);
				
			// A prefix that disagrees with the bytes consumed, such as 20 declared but 16
			// consumed, is a format error.
			if (serializedLength == messageValidator.getOffset() - preBodyOffset) {
				return value;
			} else {
				throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_FORMAT);
			}
		} else {
			// Non-object content types fail before any bytes are read.
			throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_FIELD_TYPE);
		}		
	}
}
