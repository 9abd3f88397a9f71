/*
 * Holds the settings for a router request to set up a UDP socket, and converts them to and from
 * the wire. The static serialize writes the eight values in a fixed order: address, port, rx and
 * tx buffer sizes, ttl, multicast group, group port and the receiver flag. deserialize reads them
 * back in the same order into the public fields.
 */
package com.ralnotro.middleware.communication.udp;

import com.ralnotro.middleware.activbase.MessageBuilder;
import com.ralnotro.middleware.activbase.MessageHandler;
import com.ralnotro.middleware.activbase.MessageValidator;
import com.ralnotro.middleware.activbase.MiddlewareException;
import com.ralnotro.middleware.system.HeapMessage;

public class RouterRequestUdpInitialize {

	public String address;
	public int port;
	public int rxBufferSize;
	public int txBufferSize;
	public int ttl;
	public String multicastGroup;
	public int groupPort;
	public boolean isReceiver;

	public RouterRequestUdpInitialize()
	{
	}

	/**
	 * Every integer is appended little-endian. Reordering these calls without changing deserialize
	 * to match would shift every field that follows.
	 */
	public static void serialize(
			MessageBuilder messageBuilder,
			String address,
			int port,
			int rxBufferSize,
			int txBufferSize,
			int ttl,
			String multicastGroup,
			int groupPort,
			boolean isReceiver) throws MiddlewareException
	{
		messageBuilder.appendString(address);
		messageBuilder.appendInt(port, MessageHandler.Endian.ENDIAN_LITTLE);
		messageBuilder.appendInt(rxBufferSize, MessageHandler.Endian.ENDIAN_LITTLE);
		messageBuilder.appendInt(txBufferSize, MessageHandler.Endian.ENDIAN_LITTLE);
		messageBuilder.appendInt(ttl, MessageHandler.Endian.ENDIAN_LITTLE);
		messageBuilder.appendString(multicastGroup);
		messageBuilder.appendInt(groupPort, MessageHandler.Endian.ENDIAN_LITTLE);
		messageBuilder.appendBoolean(isReceiver);
	}

	/**
	 * The validator reads the message sequentially, so the read order must mirror serialize
	 * exactly.
	 */
	public void deserialize(HeapMessage message) throws MiddlewareException
	{
		MessageValidator messageValidator = new MessageValidator(message.getMessage(), message.getLength());
		address = messageValidator.validateString();
		port = messageValidator.validateSignedBinaryIntegralInt(MessageHandler.Endian.ENDIAN_LITTLE, null);
		rxBufferSize = messageValidator.validateSignedBinaryIntegralInt(MessageHandler.Endian.ENDIAN_LITTLE, null);
		txBufferSize = messageValidator.validateSignedBinaryIntegralInt(MessageHandler.Endian.ENDIAN_LITTLE, null);
		ttl = messageValidator.validateSignedBinaryIntegralInt(MessageHandler.Endian.ENDIAN_LITTLE, null);
		multicastGroup = messageValidator.validateString();
		groupPort = messageValidator.validateSignedBinaryIntegralInt(MessageHandler.Endian.ENDIAN_LITTLE, null);
		isReceiver = messageValidator.validateBoolean();
	}
}
