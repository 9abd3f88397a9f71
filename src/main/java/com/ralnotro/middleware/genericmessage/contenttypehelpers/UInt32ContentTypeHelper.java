/*
 * Encodes a Long as an unsigned little-endian integer whose width is chosen from the value. It is
 * read back only from a CONTENT_TYPE_UINT field.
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

public class UInt32ContentTypeHelper<T> implements ContentTypeHelper<Long> {
	@Override
	public ContentType getContentType(Long t) {
		return ContentType.CONTENT_TYPE_UINT;
	}	
	
	@Override
	public int getLengthLength(Long t) {
		// The width grows with the value's magnitude rather than being fixed at four bytes.
		return SmallestIntegralSize.getSmallestIntegralSize(t);
	}	
	
	@Override
	public void serialize(MessageBuilder messageBuilder, int numberOfBytes, Long t) throws MiddlewareException {
		messageBuilder.appendUIntegral(t, numberOfBytes, MessageHandler.Endian.ENDIAN_LITTLE);
	}
	
	@Override
	public Long deserialize(MessageValidator messageValidator, ContentType contentType, int numberOfBytes) throws MiddlewareException {
		if (ContentType.CONTENT_TYPE_UINT == contentType) {
			// The value is returned without narrowing; the number of bytes read comes from
			// numberOfBytes, not from this class.
			return messageValidator.validateUnsignedBinaryIntegral(numberOfBytes, MessageHandler.Endian.ENDIAN_LITTLE);
		} else {
			// A field of any other content type is rejected rather than reinterpreted.
			throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_FIELD_TYPE);
		}		
	}
}
