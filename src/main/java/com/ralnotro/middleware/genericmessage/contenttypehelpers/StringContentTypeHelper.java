/*
 * getLengthLength and serialize both measure the UTF-8 encoding, so a prefix width chosen from one
 * fits the count written by the other. deserialize reads that count back and decodes that many
 * bytes.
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

import java.nio.charset.StandardCharsets;

/**
 * Writes a string as a length prefix followed by its UTF-8 bytes; null is sent as an empty string.
 */
public class StringContentTypeHelper<T> implements ContentTypeHelper<String> {
	@Override
	public ContentType getContentType(String t) {
		return ContentType.CONTENT_TYPE_STRING;
	}	
	
	@Override
	public int getLengthLength(String value) {
		// Treating null as empty keeps this width consistent with what serialize writes for null.
		if (value == null) {
			value = "";
		}
		
		// The width is based on UTF-8 bytes, not chars: "é" is one char but two bytes.
		return SmallestIntegralSize.getSmallestIntegralSize(value.getBytes(StandardCharsets.UTF_8).length);
	}	
	
	@Override
	public void serialize(MessageBuilder messageBuilder, int numberOfBytes, String value) throws MiddlewareException {
		if (value == null) {
			value = "";
		}
		
		byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
		
		// The prefix is the number of UTF-8 bytes appended.
		messageBuilder.appendUIntegral(bytes.length, numberOfBytes, MessageHandler.Endian.ENDIAN_LITTLE);
		messageBuilder.appendBytes(bytes, 0, bytes.length);
	}
	
	@Override
	public String deserialize(MessageValidator messageValidator, ContentType contentType, int numberOfBytes) throws MiddlewareException {
		// A string that was written from null comes back as an empty string, not null.
		if (ContentType.CONTENT_TYPE_STRING == contentType) {
			int serializedLength = (int)messageValidator.validateUnsignedBinaryIntegral(numberOfBytes, MessageHandler.Endian.ENDIAN_LITTLE);
			// validateBytes returns the offset in the message array where the string's bytes
			// start.
			int offset = messageValidator.validateBytes(serializedLength);
			
			// Decoded as UTF-8, the charset serialize writes.
			return new String(messageValidator.getMessage(), offset, serializedLength, StandardCharsets.UTF_8);
		} else {
			// Any other content type is rejected rather than coerced into text.
			throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_FIELD_TYPE);
		}		
	}
}
