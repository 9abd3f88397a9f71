/*
 * Encodes a Long as an unsigned little-endian integer sized from its value, and decodes it only
 * from a CONTENT_TYPE_UINT field.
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

public class UInt64ContentTypeHelper<T> implements ContentTypeHelper<Long> {
	@Override
	public ContentType getContentType(Long t) {
		return ContentType.CONTENT_TYPE_UINT;
	}	
	
	@Override
	public int getLengthLength(Long t) {
		// The width is picked from the value, so a small Long does not cost eight bytes.
		return SmallestIntegralSize.getSmallestIntegralSize(t);
	}	
	
	@Override
	public void serialize(MessageBuilder messageBuilder, int numberOfBytes, Long t) throws MiddlewareException {
		messageBuilder.appendUIntegral(t, numberOfBytes, MessageHandler.Endian.ENDIAN_LITTLE);
	}
	
	@Override
	public Long deserialize(MessageValidator messageValidator, ContentType contentType, int numberOfBytes) throws MiddlewareException {
		if (ContentType.CONTENT_TYPE_UINT == contentType) {
			// The value is returned as read, with no cast, so its range depends only on
			// numberOfBytes.
			return messageValidator.validateUnsignedBinaryIntegral(numberOfBytes, MessageHandler.Endian.ENDIAN_LITTLE);
		} else {
			// Content types other than unsigned integer fail here.
			throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_FIELD_TYPE);
		}		
	}
}
