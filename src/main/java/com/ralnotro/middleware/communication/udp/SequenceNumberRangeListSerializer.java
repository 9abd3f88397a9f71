/*
 * Writes and reads a list of sequence-number ranges as a 16-bit little-endian count followed by
 * each range in list order.
 */
package com.ralnotro.middleware.communication.udp;

import com.ralnotro.middleware.activbase.MessageBuilder;
import com.ralnotro.middleware.activbase.MessageHandler;
import com.ralnotro.middleware.activbase.MessageValidator;
import com.ralnotro.middleware.activbase.MiddlewareException;

import java.util.List;

class SequenceNumberRangeListSerializer {
	    
	    public static void serialize(MessageBuilder messageBuilder, List<SbdRetransmitRequest.SequenceNumberRange> sequenceNumberRangeList) throws MiddlewareException
	    {
	        // The count is written as a 16-bit unsigned value.
	        messageBuilder.appendUShort((char)sequenceNumberRangeList.size(), MessageHandler.Endian.ENDIAN_LITTLE);
	        for (int i = 0; i < sequenceNumberRangeList.size(); i++) {
	        	sequenceNumberRangeList.get(i).serialize(messageBuilder);
	        }
	    }
	    
	    public static void deserialize(MessageValidator messageValidator, List<SbdRetransmitRequest.SequenceNumberRange> list, boolean shouldClearContainer) throws MiddlewareException
	    {
	        int count = messageValidator.validateUnsignedBinaryIntegralShort(0L, 65535L, MessageHandler.Endian.ENDIAN_LITTLE);
	        
			// The list is cleared only after the count has been read, so a failure on the count
			// leaves the caller's list as it was. Ranges are appended as they are read, so a
			// failure partway through leaves the earlier ones in the list.
			if (shouldClearContainer) {
				list.clear();
			}
				
			for (int i = 0; i < count; i++) {
	        	SbdRetransmitRequest.SequenceNumberRange sequenceNumberRange = new SbdRetransmitRequest.SequenceNumberRange();
	        	sequenceNumberRange.deserialize(messageValidator);
	            list.add(sequenceNumberRange);
	        }
	    }
}
