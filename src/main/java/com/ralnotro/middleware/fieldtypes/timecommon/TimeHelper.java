/*
 * Packs a time of day into one six-byte big-endian word, seconds in the day above nanoseconds in
 * the second, and unpacks it into a Time at nanosecond resolution. Both serialize overloads build
 * the same bitmap and append it through the MessageBuilder. Deserialize reads six bytes through
 * the MessageValidator and splits them with the same bit fields, so writer and reader must share
 * NanosecondEncodingBitmap.
 */
package com.ralnotro.middleware.fieldtypes.timecommon;

import com.ralnotro.middleware.activbase.MessageBuilder;
import com.ralnotro.middleware.activbase.MessageHandler;
import com.ralnotro.middleware.activbase.MessageValidator;
import com.ralnotro.middleware.activbase.MiddlewareException;
import com.ralnotro.middleware.fieldtypes.Time;
import com.ralnotro.middleware.misc.BitField;

public class TimeHelper {

	// 6-byte layout: 30 bits nanoseconds, 17 bits seconds in day, 1 unused bit
	private static class NanosecondEncodingBitmap
    {
        static final BitField Nanoseconds;
        static final BitField Seconds;
        static final BitField Unused;
        
        static
        {
            // The fields are chained through getOffsetPlusLength, at offsets 0, 30 and 47, filling
            // the 48 bits of LENGTH; 30 bits hold up to 999,999,999 and 17 bits up to 86,399.
            Nanoseconds = new BitField(0, 30);
            Seconds = new BitField(Nanoseconds.getOffsetPlusLength(), 17);
            Unused = new BitField(Seconds.getOffsetPlusLength(), 1);
        }

        static final int LENGTH = 6;
    }
	
	public static void serializedSixByteFormat(long secondsInDay, long nanosecondsInSecond, MessageBuilder messageBuilder) throws MiddlewareException {
		long bitmap = 0;

        bitmap = NanosecondEncodingBitmap.Seconds.set(bitmap, secondsInDay);
        bitmap = NanosecondEncodingBitmap.Nanoseconds.set(bitmap, nanosecondsInSecond);
        messageBuilder.appendUIntegral(bitmap, NanosecondEncodingBitmap.LENGTH, MessageHandler.Endian.ENDIAN_BIG);
    }
	
    /**
     * Whole seconds come from the Time's total; the sub-second part is rescaled to nanoseconds,
     * for example 532 at millisecond resolution becomes 532 * 1,000,000 = 532,000,000.
     */
    public static void serializedSixByteFormat( Time fieldType, MessageBuilder messageBuilder) throws MiddlewareException {
    	long bitmap = 0;

        bitmap = NanosecondEncodingBitmap.Seconds.set(bitmap, fieldType.getTotal(Resolution.RESOLUTION_SECOND));
        bitmap = NanosecondEncodingBitmap.Nanoseconds.set(bitmap, Resolution.convertResolution(fieldType.getSubSecond(), fieldType.getResolution(), Resolution.RESOLUTION_NANOSECOND));
        messageBuilder.appendUIntegral(bitmap, NanosecondEncodingBitmap.LENGTH, MessageHandler.Endian.ENDIAN_BIG);
	}
    
    /**
     * The returned Time is always at nanosecond resolution, whatever resolution the sender used.
     */
    public static Time deserializeSixByteFormat(MessageValidator messageValidator) throws MiddlewareException {
    	
    	 long bitmap = messageValidator.validateUnsignedBinaryIntegral(NanosecondEncodingBitmap.LENGTH, MessageHandler.Endian.ENDIAN_BIG);

         long nanoSeconds = NanosecondEncodingBitmap.Nanoseconds.getShifted(bitmap);
         long seconds = NanosecondEncodingBitmap.Seconds.getShifted(bitmap);
         Time time = new Time();
         time.set(seconds, nanoSeconds, Resolution.RESOLUTION_NANOSECOND );
         
         return time;
    }
    
}
