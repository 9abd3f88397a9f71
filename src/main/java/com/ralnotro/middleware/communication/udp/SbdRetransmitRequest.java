/*
 * Encodes and decodes a back-channel request that lists ranges of sequence numbers to be
 * retransmitted. The wire form is the base message type, then a range list written by
 * SequenceNumberRangeListSerializer. Each range is a pair of unsigned 32-bit little-endian values.
 */
package com.ralnotro.middleware.communication.udp;

import com.ralnotro.middleware.StatusCode;
import com.ralnotro.middleware.activbase.MessageBuilder;
import com.ralnotro.middleware.activbase.MessageHandler;
import com.ralnotro.middleware.activbase.MessageValidator;
import com.ralnotro.middleware.activbase.MiddlewareException;

import java.util.ArrayList;
import java.util.List;

public class SbdRetransmitRequest extends SbdBackChannelMessage
{
	public static class SequenceNumberRange 
	{
		public int first;
		public int second;
		
		public SequenceNumberRange() {};
		
		/**
		 * The copy constructor copies both ends, so later changes to the source range do not
		 * affect this one.
		 */
		public SequenceNumberRange(SequenceNumberRange seqNumRange)
		{
			this.first = seqNumRange.first;
			this.second = seqNumRange.second;
		}
		
		public void serialize(MessageBuilder messageBuilder) throws MiddlewareException 
		{
			messageBuilder.appendUInt(first, MessageHandler.Endian.ENDIAN_LITTLE);
			messageBuilder.appendUInt(second, MessageHandler.Endian.ENDIAN_LITTLE);
		}
		
		public void deserialize(MessageValidator messageValidator) throws MiddlewareException 
		{
			// Values are read as unsigned 32-bit numbers and cast to int, so any value above
			// Integer.MAX_VALUE comes out negative.
			first = (int)messageValidator.validateUnsignedBinaryIntegralInt(MessageHandler.Endian.ENDIAN_LITTLE);
			second = (int)messageValidator.validateUnsignedBinaryIntegralInt(MessageHandler.Endian.ENDIAN_LITTLE);
		}
		
		public String toString() 
		{
	    	return first + ", " + second;
		}
	};
	
	public List<SequenceNumberRange> sequenceNumberRangeList = new ArrayList<SequenceNumberRange>();
	
	public static void serialize(MessageBuilder messageBuilder, List<SequenceNumberRange> sequenceNumberRangeList) throws MiddlewareException
	{
		// Writes the same type code that deserialize checks for.
		SbdBackChannelMessage.serialize(messageBuilder, (char) 0x0A07);
		SequenceNumberRangeListSerializer.serialize(messageBuilder, sequenceNumberRangeList);
	}
	
	public void deserialize(MessageValidator messageValidator) throws MiddlewareException
	{
		super.deserialize(messageValidator);
		// Any other type code is rejected before the body is read, so the range list stays
		// untouched.
		if (0x0A07 != messageType) {
			throw new MiddlewareException(StatusCode.STATUS_CODE_UNRECOGNIZED);
		}
		
		SequenceNumberRangeListSerializer.deserialize(messageValidator, sequenceNumberRangeList, true);
	}
}
