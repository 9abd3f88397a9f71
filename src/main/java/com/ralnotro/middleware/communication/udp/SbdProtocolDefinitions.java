/*
 * Holds the constants, the start-field bit layouts and the sequence-number arithmetic for two
 * protocol versions. In version 0, sequence numbers run from 1 to 65535 and wrap back to 1. In
 * version 1 they are 24-bit values that wrap to 0.
 */
package com.ralnotro.middleware.communication.udp;

import com.ralnotro.middleware.misc.BitField;

public class SbdProtocolDefinitions {

	public static final int SBD_DEFAULT_MAX_PAYLOAD = 1472;
	public static final int SBD_MAX_PROTOCOL_VERSION = 1;

	public static class SbdV0
	{
		public static final int HEADER_LENGTH                 = 3;
		public static final int MPU_PADDING_LENGTH            = 5; 
		public static final int MAX_BODY_SIZE                 = 65535; 
		public static final int MAX_BODY_LENGTH               = 2; 
		public static final int VERSION                       = 0;

	    public static class Start
	    {
	    	/**
	    	 * Each field is built from the previous field's getOffsetPlusLength, so the widths 4,
	    	 * 1, 1, 1 and 1 are laid out one after another and add up to 8.
	    	 */
	    	public static final BitField sourceMachine   = new BitField(0, 4);
	    	public static final BitField version         = new BitField(sourceMachine.getOffsetPlusLength(), 1);
	    	public static final BitField unused          = new BitField(version.getOffsetPlusLength(), 1);
	    	public static final BitField noCriticalData  = new BitField(unused.getOffsetPlusLength(), 1);
	    	public static final BitField mpuPaddedFormat = new BitField(noCriticalData.getOffsetPlusLength(), 1);
	    }
	    
	    /**
	     * After 65535 this returns 1, not 0, so 0 never appears as a version 0 sequence number.
	     */
	    public static int getNextSequenceNumber(int sequenceNumber){
	    	if (sequenceNumber != MAX_BODY_SIZE) {
		    	return sequenceNumber + 1;
	    	} else {
		    	return 1;
	    	}
	    }
	    
	    /**
	     * The wrapped case counts the values skipped over, with 0 excluded. Expected 65534 and
	     * received 2 gives 65535 - 65534 + 2 = 3, which covers 65534, 65535 and 1.
	     */
	    public static int getSequenceNumberGap(int expectedSequenceNumber, int receivedSequenceNumber){
	    	if (receivedSequenceNumber == expectedSequenceNumber) {
	    		return 0;
	    	} else if (receivedSequenceNumber > expectedSequenceNumber) {
	    		return receivedSequenceNumber - expectedSequenceNumber;
	    	} else {
	    		return MAX_BODY_SIZE - expectedSequenceNumber + receivedSequenceNumber; 
	    	}
	    }
	}

	public static class SbdV1
	{
		public static final int MAX_BODY_SIZE                 = 65535; 
		public static final int MAX_BODY_LENGTH               = 2; 
		public static final byte VERSION                      = 1;
		public static final byte SEQUENCE_NUMBER_BITS         = 24; 
		public static final int HEADER_LENGTH                 = 4;
		public static final int MPU_PADDING_LENGTH            = 4; 

	    public static class Start
	    {
	    	/**
	    	 * These widths, 3, 1, 1, 1, 1 and 1, also add up to 8, with an initialDatagram and a
	    	 * retransmission bit added compared with version 0.
	    	 */
	    	public static final BitField sourceMachine    = new BitField(0, 3);
	    	public static final BitField initialDatagram  = new BitField(sourceMachine.getOffsetPlusLength(), 1);
	    	public static final BitField version          = new BitField(initialDatagram.getOffsetPlusLength(), 1);
	    	public static final BitField retransmission   = new BitField(version.getOffsetPlusLength(), 1);
	    	public static final BitField noCriticalData   = new BitField(retransmission.getOffsetPlusLength(), 1);
	    	public static final BitField mpuPaddedFormat  = new BitField(noCriticalData.getOffsetPlusLength(), 1);
	    }
	    
	    public static int getNextSequenceNumber(int sequenceNumber){
	    	// Masking to 24 bits wraps 16777215 to 0.
	    	return (sequenceNumber + 1) & ((1 << SEQUENCE_NUMBER_BITS) - 1);
	    }
	    
	    public static int getIncrementedSequenceNumber(int sequenceNumber, int gap){
	    	return (sequenceNumber + gap) & ((1 << SEQUENCE_NUMBER_BITS) - 1);
	    }
	    
	    public static int getSequenceNumberGap(int expectedSequenceNumber, int receivedSequenceNumber){
	    	if (receivedSequenceNumber == expectedSequenceNumber) {
	    		return 0;
	    	} else if (receivedSequenceNumber > expectedSequenceNumber) {
	    		return receivedSequenceNumber - expectedSequenceNumber;
	    	} else {
	    		// Expected 16777214 and received 1 gives 16777215 - 16777214 + 1 + 1 = 3, which
	    		// covers 16777214, 16777215 and 0.
	    		return ((1 << SEQUENCE_NUMBER_BITS) - 1) - expectedSequenceNumber + receivedSequenceNumber + 1; 
	    	}
	    }
	}
}
