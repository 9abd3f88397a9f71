/*
 * Encodes a Java char as an unsigned little-endian integer of the given width and reads it back,
 * using char because it is Java's unsigned 16-bit type.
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

public class UInt16ContentTypeHelper<T> implements ContentTypeHelper<Character> {
	@Override
	public ContentType getContentType(Character t) {
		return ContentType.CONTENT_TYPE_UINT;
	}	
	
	@Override
	public int getLengthLength(Character t) {
		// The width is chosen from the value itself, so small values take fewer bytes.
		return SmallestIntegralSize.getSmallestIntegralSize(t);
	}	
	
	@Override
	public void serialize(MessageBuilder messageBuilder, int numberOfBytes, Character t) throws MiddlewareException {
		messageBuilder.appendUIntegral(t, numberOfBytes, MessageHandler.Endian.ENDIAN_LITTLE);
	}
	
	@Override
	public Character deserialize(MessageValidator messageValidator, ContentType contentType, int numberOfBytes) throws MiddlewareException {
		if (ContentType.CONTENT_TYPE_UINT == contentType) {
			// The cast to char keeps only the low 16 bits of the value read.
			return (char)messageValidator.validateUnsignedBinaryIntegral(numberOfBytes, MessageHandler.Endian.ENDIAN_LITTLE);
		} else {
			// Only CONTENT_TYPE_UINT is accepted; any other type fails instead of being converted.
			throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_FIELD_TYPE);
		}		
	}
}
