/*
 * Holds the header constants and the start-field bit layout, with its current version number, for
 * the UDP protocol.
 */
package com.ralnotro.middleware.communication.udp;

import com.ralnotro.middleware.misc.BitField;

public class UdpProtocolDefinitions {

	public static final int HEADER_LENGTH                = 3;
	public static final int MPU_PADDING_LENGTH           = 5; 

    public static class Start 
    {
    	/**
    	 * The widths 4, 2, 1 and 1 are laid out one after another and add up to 8, with the
    	 * version field here being 2 bits wide.
    	 */
    	public static final BitField sourceMachine   = new BitField(0, 4);
    	public static final BitField version         = new BitField(sourceMachine.getOffsetPlusLength(), 2);
    	public static final BitField noCriticalData  = new BitField(version.getOffsetPlusLength(), 1);
    	public static final BitField mpuPaddedFormat = new BitField(noCriticalData.getOffsetPlusLength(), 1);
    	    	
    	static int CURRENT_VERSION = 0;
    }
}
