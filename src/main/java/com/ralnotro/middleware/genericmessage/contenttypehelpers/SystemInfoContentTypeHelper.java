/*
 * Writes a SystemInfo as a length prefix followed by the bytes of its generic serialization. The
 * body length is not known in advance, so the prefix is patched after the body is written. Reading
 * this type back is not supported.
 */
package com.ralnotro.middleware.genericmessage.contenttypehelpers;

import com.ralnotro.middleware.StatusCode;
import com.ralnotro.middleware.activbase.ContentType;
import com.ralnotro.middleware.activbase.MessageBuilder;
import com.ralnotro.middleware.activbase.MessageHandler;
import com.ralnotro.middleware.activbase.MessageValidator;
import com.ralnotro.middleware.activbase.MiddlewareException;
import com.ralnotro.middleware.genericmessage.ContentTypeHelper;
import com.ralnotro.middleware.service.SystemInfo;

public class SystemInfoContentTypeHelper<T> implements ContentTypeHelper<SystemInfo> {
	@Override
	public ContentType getContentType(SystemInfo t) {
		return ContentType.CONTENT_TYPE_OBJECT;
	}	
	
	@Override
	public int getLengthLength(SystemInfo t) {
		// The width is fixed at four bytes because the body length is unknown when the width is
		// chosen.
		return 4;
	}	
	
	@Override
	public void serialize(MessageBuilder messageBuilder, int numberOfBytes, SystemInfo value) throws MiddlewareException {
		int serializedLengthOffset = messageBuilder.getLength();
		
		// placeholder length, patched once the body has been written
		messageBuilder.appendUIntegral(0, numberOfBytes, MessageHandler.Endian.ENDIAN_LITTLE);
		
		int serializedBodyOffset = messageBuilder.getLength();
		
		value.serializeGeneric(messageBuilder);
		
		int serializedLength = messageBuilder.getLength() - serializedBodyOffset;
		int savedLength = messageBuilder.getLength();
		
		// Rewinding and appending with the same width overwrites exactly the placeholder bytes.
		// For example, a placeholder at offset 20 followed by a 10-byte body gets the value 10
		// written at offset 20.
		messageBuilder.setLength(serializedLengthOffset);
		messageBuilder.appendUIntegral(serializedLength, numberOfBytes, MessageHandler.Endian.ENDIAN_LITTLE);
		
		// Restoring the end of the message puts later appends after the body instead of over it.
		messageBuilder.setLength(savedLength);
	}
	
	@Override
	public SystemInfo deserialize(MessageValidator messageValidator, ContentType contentType, int numberOfBytes) throws MiddlewareException {
		throw new MiddlewareException(StatusCode.STATUS_CODE_NOT_SUPPORTED);
	}
}
