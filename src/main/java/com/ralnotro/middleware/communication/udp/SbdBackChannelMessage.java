/*
 * Base for back-channel messages, whose encoded form begins with a 16-bit little-endian message
 * type.
 */
package com.ralnotro.middleware.communication.udp;

import com.ralnotro.middleware.activbase.MessageBuilder;
import com.ralnotro.middleware.activbase.MessageHandler;
import com.ralnotro.middleware.activbase.MessageValidator;
import com.ralnotro.middleware.activbase.MiddlewareException;

class SbdBackChannelMessage 
{
	protected char messageType;
	
	public static void serialize(MessageBuilder messageBuilder, char messageType) throws MiddlewareException
	{
		messageBuilder.appendUShort(messageType, MessageHandler.Endian.ENDIAN_LITTLE);
	}
	
	public void deserialize(MessageValidator messageValidator) throws MiddlewareException 
	{
		// Subclasses call this first and then compare messageType with their own code before
		// reading the rest of the body.
		this.messageType = messageValidator.validateUnsignedBinaryIntegralShort(MessageHandler.Endian.ENDIAN_LITTLE);
	}
}
