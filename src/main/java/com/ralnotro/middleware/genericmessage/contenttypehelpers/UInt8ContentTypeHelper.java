/*
 * Encodes an unsigned byte held in a Short, since Java's byte is signed and a Short can hold 0 to
 * 255, and reads it back from a CONTENT_TYPE_UINT field.
 */
package com.ralnotro.middleware.genericmessage.contenttypehelpers;

import com.ralnotro.middleware.StatusCode;
import com.ralnotro.middleware.activbase.ContentType;
import com.ralnotro.middleware.activbase.MessageBuilder;
import com.ralnotro.middleware.activbase.MessageHandler;
import com.ralnotro.middleware.activbase.MessageValidator;
import com.ralnotro.middleware.activbase.MiddlewareException;
import com.ralnotro.middleware.genericmessage.ContentTypeHelper;

public class UInt8ContentTypeHelper<T> implements ContentTypeHelper<Short> {
	@Override
	public ContentType getContentType(Short t) {
		return ContentType.CONTENT_TYPE_UINT;
	}	
	
	@Override
	public int getLengthLength(Short t) {
		// The width is always one byte, unlike the wider integer helpers, which size it from the
		// value.
		return 1;
	}	
	
	@Override
	public void serialize(MessageBuilder messageBuilder, int numberOfBytes, Short t) throws MiddlewareException {
		messageBuilder.appendUIntegral(t, numberOfBytes, MessageHandler.Endian.ENDIAN_LITTLE);
	}
	
	@Override
	public Short deserialize(MessageValidator messageValidator, ContentType contentType, int numberOfBytes) throws MiddlewareException {
		if (ContentType.CONTENT_TYPE_UINT == contentType) {
			// The cast to short keeps the low 16 bits of the value read.
			return (short)messageValidator.validateUnsignedBinaryIntegral(numberOfBytes, MessageHandler.Endian.ENDIAN_LITTLE);
		} else {
			// Any content type other than unsigned integer is rejected.
			throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_FIELD_TYPE);
		}		
	}
}
