package com.ralnotro.middleware.genericmessage.contenttypehelpers;

import com.ralnotro.middleware.StatusCode;
import com.ralnotro.middleware.activbase.ContentType;
import com.ralnotro.middleware.activbase.MessageBuilder;
import com.ralnotro.middleware.activbase.MessageHandler;
import com.ralnotro.middleware.activbase.MessageValidator;
import com.ralnotro.middleware.activbase.MiddlewareException;
import com.ralnotro.middleware.activbase.SmallestIntegralSize;
import com.ralnotro.middleware.genericmessage.ContentTypeHelper;

/**
 * Writes a string as a length prefix followed by its bytes; null is sent as an empty string.
 */
public class StringContentTypeHelper<T> implements ContentTypeHelper<String> {
	@Override
	public ContentType getContentType(String t) {
		return ContentType.CONTENT_TYPE_STRING;
	}	
	
	@Override
	public int getLengthLength(String value) {
		// A null string is measured as empty, matching serialize.
		if (value == null) {
			value = "";
		}
		
		return SmallestIntegralSize.getSmallestIntegralSize(value.length());
	}	
	
	@Override
	public void serialize(MessageBuilder messageBuilder, int numberOfBytes, String value) throws MiddlewareException {
		if (value == null) {
			value = "";
		}
		
		int stringLength = value.length();
		
		// The same stringLength is used for both the prefix and the number of bytes appended.
		messageBuilder.appendUIntegral(stringLength, numberOfBytes, MessageHandler.Endian.ENDIAN_LITTLE);
		messageBuilder.appendBytes(value.getBytes(), 0, stringLength);
	}
	
	@Override
	public String deserialize(MessageValidator messageValidator, ContentType contentType, int numberOfBytes) throws MiddlewareException {
		if (ContentType.CONTENT_TYPE_STRING == contentType) {
			int serializedLength = (int)messageValidator.validateUnsignedBinaryIntegral(numberOfBytes, MessageHandler.Endian.ENDIAN_LITTLE);
			// The returned offset is where the string bytes start in the message array.
			int offset = messageValidator.validateBytes(serializedLength);
			
			// Decoded with the platform default charset, the same one getBytes() uses on write.
			String value = new String(messageValidator.getMessage(), offset, serializedLength);
			return value;
		} else {
			throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_FIELD_TYPE);
		}		
	}
}
