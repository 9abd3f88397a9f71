package com.ralnotro.middleware.fieldtypes;

import com.ralnotro.middleware.StatusCode;
import com.ralnotro.middleware.activbase.MessageBuilder;
import com.ralnotro.middleware.activbase.MessageHandler;
import com.ralnotro.middleware.activbase.MessageValidator;
import com.ralnotro.middleware.activbase.MiddlewareException;
import com.ralnotro.middleware.fieldtypes.timecommon.Resolution;
import com.ralnotro.middleware.fieldtypes.timecommon.Traits;
import com.ralnotro.middleware.misc.BitField;

import java.util.Arrays;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * Represents time of day with resolution from seconds up to
 * nanoseconds. Milliseconds (ms), microseconds (us) and nanoseconds (ns) units
 * are supported for subsecond resolution.
 * 
 * <p>
 * The time value is stored as seconds in the day plus a subsecond component
 * with its resolution.
 * 
 * <p>
 * Binary serialization of time values is compact. Seconds in the day and the
 * fraction are bit-encoded in a single big-endian unsigned value whose length
 * depends on the resolution.
 * 
 * @see IFieldType
 * 
 */
public class Time extends BaseFieldType implements Comparable<Time> {

    @Override
    public short getType() { return Time.FIELD_TYPE; }

    public static final short FIELD_TYPE = FieldTypeConsts.FIELD_TYPE_TIME;

    private Resolution resolution = Resolution.RESOLUTION_UNKNOWN;
    private long secondsInDay;
    private long subSecond;
    static final String UNINITIALISED_STRING = "[NotInitialized]";

    /** Constructor just sets object to uninitialised state. */
    public Time() {
    }

    /**
     * Initializes this time value from another field.
     * 
     * @throws MiddlewareException
     *             if the field is not a Time or its value is out of range.
     */
    public Time(IFieldType fieldType) throws MiddlewareException {

        this();
        assign(fieldType);
    }

    /**
     * Set value with seconds in day and millisecond sub-value.
     * 
     * @param julianTime
     * @param millisecond
     * @throws MiddlewareException
     */
    public Time(long julianTime, long millisecond) throws MiddlewareException {
        this();
        set(julianTime, millisecond);
    }

    /**
     * Set value with seconds in day and millisecond sub-value of 0.
     * 
     * @param julianTime
     * @throws MiddlewareException
     */
    public Time(long julianTime) throws MiddlewareException {
        this(julianTime, 0);
    }

    /**
     * Initializes Time with a Calendar. Note that the MiddlewareException can never be thrown.
     * 
     * @param c
     *            calendar to set
     */
    public Time(Calendar c) {
        this();
        // Calendar supplies 0 to 23, 0 to 59, 0 to 59 and 0 to 999, all inside the ranges set
        // checks, so the catch is not reached for calendar input.
        try {
            set(c);
        } catch (MiddlewareException e) {
            e.printStackTrace();
        }
    }

    /**
     * set value with hours, minutes, seconds and millisecond sub-value
     * of 0
     * 
     * @param hour
     * @param minute
     * @param second
     * @throws MiddlewareException
     */
    public Time(int hour, int minute, int second) throws MiddlewareException {

        this();
        set(hour, minute, second, 0);
    }
    /**
     * set value with hours, minutes, seconds and millisecond sub-value.
     * Millisecond format is used.
     * 
     * @param hour
     * @param minute
     * @param second
     * @param millisecond
     * @throws MiddlewareException
     */
    public Time(int hour, int minute, int second, int millisecond) throws MiddlewareException {

        this();
        set(hour, minute, second, millisecond);
    }

    /**
     * Set value with generic case
     * 
     * @param secondsInDay
     * @param subSecondComponent
     * @param resolution
     * @throws MiddlewareException
     */
    public Time(long secondsInDay, long subSecondComponent, Resolution resolution) throws MiddlewareException {

        this();
        set(secondsInDay, subSecondComponent, resolution);
    }

    public Time(long durationInDay, Resolution resolution) throws MiddlewareException {
        this();
        set(durationInDay, resolution);
    }
    /**
     * Same as {@link #Time(long, long, Resolution)}, but with seconds fragmented as hours/minutes/seconds
     * @param hour
     * @param minute
     * @param second
     * @param subSecondComponent
     * @param resolution
     * @throws MiddlewareException
     */
    public Time(int hour, int minute, int second, long subSecondComponent, Resolution resolution) throws MiddlewareException {
        this();
        set(hour, minute, second, subSecondComponent, resolution);
    }
   
    @Override
    public int hashCode() {
        // internalSetSubSecond reduces the stored fields to one form per value, so equal
        // initialized times have equal fields here. secondsInDay is below 86400 and fits the int
        // cast. Uninitialized times are all equal, whatever reset left in the fields.
        int result = 17;
        if (!isInitialized()) {
            return result;
        }
        result = 37 * result + (resolution == null ? 0 : resolution.hashCode());
        result = 37 * result + (int)secondsInDay;
        result = 37 * result + (int)subSecond;
        return result;
    }

    @Override
    public boolean equals(Object o) {
        // Equality follows compareTo. Two uninitialized instances are equal, and a null argument
        // returns false.
        if(!(o instanceof Time)) return false;
        Time item = (Time)o;
        return this.compareTo(item) == 0;
    }
    
    /**
     * Clears Time.
     * 
     */
    @Override
    public void reset() {

        super.reset();
        resolution = Resolution.RESOLUTION_UNKNOWN;
    }
    
    @Override
    public void clear() {
        super.reset();
        resolution = Resolution.RESOLUTION_UNKNOWN;
    }

    public static Resolution getResolutionFromSerializedLength(int serializedLength) throws MiddlewareException {
        return Resolution.resolutionFromSerializedLength((short)serializedLength);
    }

    // Public API

    /**
     * Set value to seconds in day and millisecond sub-value
     * 
     * @param julianTime
     * @param millisecond
     * @throws MiddlewareException
     */
    public void set(long julianTime, long millisecond) throws MiddlewareException {

        set(julianTime, millisecond, Resolution.RESOLUTION_MILLISECOND);
    }

    /**
     * Set value to seconds in day and milliseconds of 0
     * 
     * @param julianTime
     * @throws MiddlewareException
     */
    public void set(long julianTime) throws MiddlewareException {

        set(julianTime, 0);
    }

    /**
     * Validates serialized length and body of Time. Advances MessageValidator on success.
     * Calls validateSerializedLengthAndBody(MessageValidator messageValidator, long maxSerializedBodyLength)
     * with the maximum body length.
     * 
     * @param messageValidator The message being validated.
     * @param serializedBodyOffset The deserialized body offset in messageValidator, can be null.
     * @param serializedBodyLength The deserialized body length in bytes, can be null.
     * @throws MiddlewareException
     */
    public static void  validateSerializedLengthAndBody(MessageValidator messageValidator, int[] serializedBodyOffset, int[] serializedBodyLength) throws MiddlewareException
    {
        // The offset before decoding and the number of bytes consumed are reported through the
        // optional one-element arrays.
        int offset = messageValidator.getOffset();
        if(serializedBodyOffset != null) {
            serializedBodyOffset[0] = offset;
        }

        // 4294967295 is the largest unsigned 32-bit value. deserialize accepts every encoding
        // under it, so it acts as no length limit.
        validateSerializedLengthAndBody(messageValidator, 4294967295L);
        if(serializedBodyLength != null) {
            serializedBodyLength[0] = messageValidator.getOffset() - offset;
        }
    }
    
    /**
     * A throwaway Time is decoded only to check the bytes and advance the validator.
     */
    static void validateSerializedLengthAndBody(MessageValidator messageValidator, long maxSerializedBodyLength) throws MiddlewareException
    {
        // Validate message.
        if(messageValidator.isEndOfMessage()) {
            throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_PARAMETER);
        }

        // Prepare deserialization instance.
        Time time = new Time();

        // Carry out deserialization.
        time.deserialize(messageValidator, maxSerializedBodyLength);
    }

    /**
     * Deserializes the body of Time. Advances MessageValidator on success.
     * 
     * @param messageValidator The message being deserialized.
     * @param maxSerializedBodyLength The maximum serialized body length.
     * @throws MiddlewareException
     */
    @Override
    public void  deserializeLengthAndBody(MessageValidator messageValidator, long maxSerializedBodyLength) throws MiddlewareException
    {
        // Deserialize binary body.
        deserialize(messageValidator, maxSerializedBodyLength);
    }

    /**
     * Deserializes the body of Time for maximum length. Advances MessageValidator on success.
     * 
     * @param messageValidator The message being deserialized.
     * @throws MiddlewareException
     */
    @Override
    public void deserializeLengthAndBody(MessageValidator messageValidator) throws MiddlewareException
    {
        deserializeLengthAndBody(messageValidator, 4294967295L);
    }
    
    /**
     * Deserialize Time from a given buffer. Advances MessageValidator
     * on success.
     * 
     * @throws MiddlewareException
     */
    @Override
    public void deserialize(MessageValidator messageValidator, long maxSerializedBodyLength) throws MiddlewareException
    {
        // Validate message minimal length.
        if(messageValidator.isEndOfMessage()) {
            throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_PARAMETER);
        }

        // validate header
        byte headerByte = messageValidator.getMessage()[messageValidator.getOffset()];
        // The header byte is only peeked here; internalDeserialize reads it again as part of the
        // encoded value. A header is accepted when the limit equals its own length, the length of
        // any finer resolution, or 4294967295, which stands for no limit. An encoding finer than
        // the limit allows is rejected.
        if(EncodingBitmap.isSecondEncodingHeader(headerByte)) {
            if (maxSerializedBodyLength == Seconds.TRAITS.getResolution().getLength()
                    || maxSerializedBodyLength == Milliseconds.TRAITS.getResolution().getLength()
                    || maxSerializedBodyLength == Microseconds.TRAITS.getResolution().getLength()
                    || maxSerializedBodyLength == Nanoseconds.TRAITS.getResolution().getLength()
                        || maxSerializedBodyLength == 4294967295L)
            {
                internalDeserialize(messageValidator, Resolution.RESOLUTION_SECOND);
            }
            else
            {
                throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_PARAMETER);
            }
        }
        else if(EncodingBitmap.isMillisecondEncodingHeader(headerByte)) {
            if (maxSerializedBodyLength == Milliseconds.TRAITS.getResolution().getLength()
                    || maxSerializedBodyLength == Microseconds.TRAITS.getResolution().getLength()
                    || maxSerializedBodyLength == Nanoseconds.TRAITS.getResolution().getLength()
                        || maxSerializedBodyLength == 4294967295L)
            {
                internalDeserialize(messageValidator, Resolution.RESOLUTION_MILLISECOND);
            }
            else
            {
                throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_PARAMETER);
            }
        }
        else if(EncodingBitmap.isMicrosecondEncodingHeader(headerByte)) {
            if (maxSerializedBodyLength == Microseconds.TRAITS.getResolution().getLength()
                    || maxSerializedBodyLength == Nanoseconds.TRAITS.getResolution().getLength()
                        || maxSerializedBodyLength == 4294967295L)
            {
                internalDeserialize(messageValidator, Resolution.RESOLUTION_MICROSECOND);
            }
            else
            {
                throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_PARAMETER);
            }
        }
        else if(EncodingBitmap.isNanosecondEncodingHeader(headerByte)) {
            if (maxSerializedBodyLength == Nanoseconds.TRAITS.getResolution().getLength() || maxSerializedBodyLength == 4294967295L)
            {
                internalDeserialize(messageValidator, Resolution.RESOLUTION_NANOSECOND);
            }
            else
            {
                throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_PARAMETER);
            }
        }
        else {
            throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_PARAMETER);
        }
    }

    /**
     * Serializes Time to a given buffer.
     * 
     * @param messageBuilder
     * @throws MiddlewareException
     */
    @Override
    public void serialize(MessageBuilder messageBuilder, long maxSerializedBodyLength) throws MiddlewareException {
        // Validate parameters.
        if(!isInitialized()) {
            throw new MiddlewareException(StatusCode.STATUS_CODE_NOT_INITIALIZED);
        }

        // Determine best serialization resolution.
        // Min of characteristic resolution is used as serialized body length is an upper bound value and not necessarily a supported value in serialization.
        Resolution serializedResolution = Resolution.resolutionFromSerializedLength((short) Math.min(getResolution().getLength(), maxSerializedBodyLength));

        // Perform serialization.
        switch(serializedResolution)
        {
        // A value finer than the limit allows is written at the limit's resolution. For example, a
        // nanosecond value under the millisecond length goes through getMillisecond and is reduced
        // to milliseconds.
        case RESOLUTION_SECOND: internalSerialize(messageBuilder, Resolution.RESOLUTION_SECOND); break;
        case RESOLUTION_MILLISECOND: internalSerialize(messageBuilder, Resolution.RESOLUTION_MILLISECOND); break;
        case RESOLUTION_MICROSECOND: internalSerialize(messageBuilder, Resolution.RESOLUTION_MICROSECOND); break;
        case RESOLUTION_NANOSECOND: internalSerialize(messageBuilder, Resolution.RESOLUTION_NANOSECOND); break;
        default: throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_PARAMETER);
        }
    }

    /**
     * Sets the value based on the values that make up a time of day.
     * 
     * @param hour
     * @param minute
     * @param second
     * @param millisecond
     * @throws MiddlewareException
     */
    public void set(int hour, int minute, int second, int millisecond) throws MiddlewareException {
        set(hour, minute, second, millisecond, Resolution.RESOLUTION_MILLISECOND);
    }

    /**
     * Set function that takes a Calendar object. Note that the MiddlewareException can
     * never be thrown.
     * 
     * @param c
     *            Calendar to use for value
     * @throws MiddlewareException
     */
    private void set(Calendar c) throws MiddlewareException {
        set(c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND), c.get(Calendar.MILLISECOND));
    }

    /**
     * Sets the value based on a quantity of a given resolution since the beginning of a day.
     * 
     * @param durationInDay resolution-specific quantity to set
     * @param resolution
     * @throws MiddlewareException 
     */
    public void set(long durationInDay, Resolution resolution) throws MiddlewareException {
        Traits resolutionTraits = Traits.getTraitsFromResolution(resolution);
        if (durationInDay >= resolutionTraits.getNumberPerDay()) {
            throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_PARAMETER);
        }
        // Splits a count of one resolution into whole seconds and a remainder. For example,
        // 45000123 milliseconds becomes 45000 seconds and a 123 millisecond component.
        long newDuration = Resolution.convertResolution(durationInDay, resolution, Seconds.TRAITS.getResolution());
        long subSecondComponent =  Resolution.getSubSecondComponent(durationInDay, resolution);
        internalSet(newDuration, subSecondComponent, resolution);
    }
    
    /**
     * Sets the value with seconds in day and a subsecond component of the given resolution.
     * @param secondsInDay
     * @param subSecondComponent
     * @param resolution
     * @throws MiddlewareException
     */
    public void set(long secondsInDay, long subSecondComponent, Resolution resolution) throws MiddlewareException {
        // Validate parameters.
        if(resolution == Resolution.RESOLUTION_SECOND || 
                resolution == Resolution.RESOLUTION_UNKNOWN)
        {
            // Only subsecond resolutions are accepted here.
            throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_PARAMETER);
        }

        // secondsInDay must be 0 to 86399. The fraction must be below the number of units per
        // second of its resolution, for example below 1000 for milliseconds. Whole-second values
        // go through set(long), because SECOND is refused above.
        if(secondsInDay >= Seconds.NUMBER_PER_DAY ||
                subSecondComponent >= resolution.getNumberPerSecond())
        {
            throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_PARAMETER);
        }

        // Validation passed, perform update.
        internalSet(secondsInDay, subSecondComponent, resolution);
    }
    
    /**
     * Same as {@link #set(long, long, Resolution)}, but with seconds fragmented as hours/minutes/seconds
     * @param hour
     * @param minute
     * @param second
     * @param subSecondComponent
     * @param resolution
     * @throws MiddlewareException
     */
    public void set(int hour, int minute, int second, long subSecondComponent, Resolution resolution) throws MiddlewareException {
        // Validate parameters.
        if(resolution == Resolution.RESOLUTION_SECOND || 
                resolution == Resolution.RESOLUTION_UNKNOWN)
        {
            // Only subsecond resolutions are accepted here.
            throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_PARAMETER);
        }

        // A second of 60 passes this check. 12:00:60 becomes 43260 and is accepted. 23:59:60
        // becomes 86400, the seconds in a day, and is rejected by set(long, long, Resolution).
        if(hour >= Hours.NUMBER_PER_DAY ||
                minute >= 60 ||
                second > 60)
        {
            throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_PARAMETER);
        }

        // Example: 12:34:56 gives 12*3600 + 34*60 + 56 = 45296.
        int secondsInDay = hour * Hours.SECONDS_PER_UNIT + minute * Minutes.SECONDS_PER_UNIT + second;
        set(secondsInDay, subSecondComponent, resolution);
    }
    
    /**
     * Updates subsecond component.
     * 
     * @param subSecondComponent subsecond component
     * @param resolution milli-, micro-, nanoseconds
     * @throws MiddlewareException
     */
    public void setSubSecond(long subSecondComponent, Resolution resolution) throws MiddlewareException
    {
        if(resolution == Resolution.RESOLUTION_SECOND || 
                resolution == Resolution.RESOLUTION_UNKNOWN)
        {
            // Only subsecond resolutions are accepted here.
            throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_PARAMETER);
        }

        if(!isInitialized()) {
            throw new MiddlewareException(StatusCode.STATUS_CODE_NOT_INITIALIZED);
        }

        if(subSecondComponent >= resolution.getNumberPerSecond()) {
            throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_PARAMETER);
        }

        // Only the fraction changes; secondsInDay is kept. Passing 0 drops the value back to
        // SECOND resolution.
        internalSetSubSecond(subSecondComponent, resolution);
    }
    
    /**
     * Converts Time to String using the stored resolution.
     * Equivalent to {@link #toString(Resolution)} with {@link #getResolution()}.
     */
    @Override
    public String toString() {
        return toString(getResolution());
    }
    
    /**
     * Converts Time to String.
     * @param shouldDisplayMilliseconds display milliseconds if <code>true</code>, and seconds if <code>false</code> 
     */
    public String toString(boolean shouldDisplayMilliseconds) {
        return shouldDisplayMilliseconds ? toString(Resolution.RESOLUTION_MILLISECOND) : toString(Resolution.RESOLUTION_SECOND);
    }

    /**
     * Converts Time to String.
     * @param resolution Desired precision for return value.
     * @return hh:mm:ss with a fraction of the desired precision, if any
     */
    public String toString(Resolution resolution) {
        // Validate parameters.
        if(!isInitialized()) {
            return UNINITIALISED_STRING;
        }
        
        {
            // sbHelper is a field reused across calls. Its text is copied out with toString before
            // each return.
            if (sbHelper == null) {
                sbHelper = new StringBuilder();
            }
            sbHelper.setLength(0);
            
            try {
                final short tmp_hour = internalGetHour();
                final short tmp_minute = internalGetMinute();
                final short tmp_second= internalGetSecond();
                
                // Hours, minutes and seconds are zero-padded to two digits.
                if (tmp_hour < 10) sbHelper.append("0");
                sbHelper.append(tmp_hour);
                sbHelper.append(":");
                if (tmp_minute < 10) sbHelper.append("0");
                sbHelper.append(tmp_minute);
                sbHelper.append(":");
                if (tmp_second < 10) sbHelper.append("0");
                sbHelper.append(tmp_second);
            } catch (MiddlewareException e) {
                sbHelper.append("<error>");
            }

            // The requested resolution decides whether a fraction is printed, not the stored one.
            if (resolution == Resolution.RESOLUTION_SECOND || resolution == Resolution.RESOLUTION_UNKNOWN) {
                // no fraction for second or unknown resolution
                return sbHelper.toString();
            }
            
            sbHelper.append(".");
            String tmp_str = "";
            
            try {
                // The fraction is converted from the stored resolution to the requested one. 500
                // milliseconds shown at nanoseconds prints .500000000, and a value stored at
                // SECOND prints zeros.
                switch (resolution) {
                    case RESOLUTION_MILLISECOND: {
                        final long tmp_sub = internalGetSubSecond(Milliseconds.TRAITS.getResolution());
                        tmp_str = String.format("%03d", tmp_sub);
                        break;
                    }
                    case RESOLUTION_MICROSECOND: {
                        final long tmp_sub = internalGetSubSecond(Microseconds.TRAITS.getResolution());
                        tmp_str = String.format("%06d", tmp_sub);
                        break;
                    }
                    case RESOLUTION_NANOSECOND: {
                        final long tmp_sub = internalGetSubSecond(Nanoseconds.TRAITS.getResolution());
                        tmp_str = String.format("%09d", tmp_sub);
                        break;
                    }
                    default:
                        break;
                }
            } catch (MiddlewareException e) {
                tmp_str = "<subsecond error>";
            }
            sbHelper.append(tmp_str);            
            return sbHelper.toString();
        }
    }

    /**
     * Compare two instances of Time type.
     * 
     * @return less than zero, zero, or greater than zero if this is smaller,
     *         equal, or larger than rhs, respectively. 
     */
    @Override
    public int compareTo(Time rhs) {
        // Uninitialized values sort before initialized ones and compare equal to each other.
        // Initialized values compare by total nanoseconds since midnight, so equal instants stored
        // at different resolutions compare equal. rhs must not be null.
        int result = 0;
        if(!isInitialized()) {
            result = (!rhs.isInitialized()) ? 0 : -1;
        } else if(!rhs.isInitialized()) {
            result = 1;
        } else {
            long lhsNanoseconds = 0, rhsNanoseconds = 0;
            try {
                lhsNanoseconds = internalGetTotal(Resolution.RESOLUTION_NANOSECOND);
            } catch (MiddlewareException e) {
                return -1;
            }
            try {
                rhsNanoseconds = rhs.internalGetTotal(Resolution.RESOLUTION_NANOSECOND);
            } catch (MiddlewareException e) {
                return 1;
            }
            result = lhsNanoseconds == rhsNanoseconds ? 0 : (lhsNanoseconds > rhsNanoseconds ? 1 : -1);
        }
        return result;
    }

    /**
     * This function returns the time, accurate to a second, in seconds since midnight.
     * 
     * @return Julian time since midnight in seconds
     * @throws MiddlewareException
     */
    public long get()  throws MiddlewareException {
        // Whole seconds since midnight; any fraction is dropped.
        return getTotal(Resolution.RESOLUTION_SECOND);
    }
    
    /**
     * Returns the total number of milliseconds since midnight.
     * @return the total number of milliseconds since midnight
     * @throws MiddlewareException
     */
    public int getTotalMilliseconds() throws MiddlewareException {
        // At most 86399999 milliseconds, so the int cast does not overflow.
        return (int) this.getTotal(Resolution.RESOLUTION_MILLISECOND);
    }

   /**
    * This function returns the time since midnight in specified resolution.
    * 
    * @param resolution
    * @return the total number of units specified by {@link Resolution}.
    * @throws MiddlewareException 
    *             if the object is not initialized
    */
    public long getTotal(Resolution resolution) throws MiddlewareException
    {
        if(!isInitialized()) {
            throw new MiddlewareException(StatusCode.STATUS_CODE_NOT_INITIALIZED);
        }

        return internalGetTotal(resolution);
    }

    /**
     * Serializes Time to a given buffer.
     * 
     * @param messageBuilder
     * @param maxSerializedBodyLength
     * @throws MiddlewareException
     */
    public void serializeLengthAndBody(MessageBuilder messageBuilder, long maxSerializedBodyLength) throws MiddlewareException
    {
        serialize(messageBuilder, maxSerializedBodyLength);
    }

    /**
     * Serializes Time to a given buffer for maximum length.
     * 
     * @param messageBuilder
     * @throws MiddlewareException
     */
    @Override
    public void serializeLengthAndBody(MessageBuilder messageBuilder) throws MiddlewareException
    {
        serializeLengthAndBody(messageBuilder, 4294967295L);
    }
    
    /**
     * Converts Gregorian Time to Julian Time.
     * 
     * @param hour
     * @param minute
     * @param second
     * @return Julian Time in seconds
     */
    public static long convertGregorianToJulianTime(short hour, short minute, short second) {
        // The short arguments are widened to int before multiplying. 12, 34, 56 gives 45296.
        return (hour * 60 + minute) * 60 + second;
    }
    
    /**
     * Converts Julian Time to Gregorian Time.
     * 
     * @param julianTime Julian Time in seconds
     * @param hour Hour since midnight
     * @param minute Minute since hour
     * @param second Second since minute
     */
    public static void convertJulianToGregorianTime(long julianTime, long[] hour, long[] minute, long[] second) {
        // Example: 45296 gives hour 12, minute 34, second 56. Results come back through
        // one-element arrays, which must be non-null.
        hour[0] = julianTime / 60 / 60;
        minute[0] = (julianTime / 60) % 60;
        second[0] = julianTime % 60;
    }

    @Override
    public void assign(IFieldType fieldType) throws MiddlewareException {
        // Assigning an instance to itself changes nothing.
        if(fieldType == this) {
            return;
        }
        if(getType() != fieldType.getType()) {
            throw new MiddlewareException(StatusCode.STATUS_CODE_MISMATCH);
        }
        Time assignFrom = (Time)fieldType;

        if(assignFrom.isInitialized) {
            // set(long, long, Resolution) refuses SECOND, so whole-second values are copied
            // through set(long). That path passes a 0 millisecond fraction, which is stored back
            // as SECOND.
            if(assignFrom.resolution == Resolution.RESOLUTION_SECOND) {
                set(assignFrom.secondsInDay);
            } else {
                set(assignFrom.secondsInDay, assignFrom.subSecond, assignFrom.resolution);
            }
        } else {
            // An uninitialized source leaves this instance uninitialized as well.
            reset();
        }
    }
    
    /**
     * @return the hour
     * @throws MiddlewareException
     */
    public short getHour() throws MiddlewareException {
        if(!isInitialized()) {
            throw new MiddlewareException(StatusCode.STATUS_CODE_NOT_INITIALIZED);
        }
        return internalGetHour();
    }

    /**
     * @return the minute
     * @throws MiddlewareException
     */
    public short getMinute() throws MiddlewareException 
    {
        if(!isInitialized()) {
            throw new MiddlewareException(StatusCode.STATUS_CODE_NOT_INITIALIZED);
        }
        return internalGetMinute();
    }
    
    /**
     * @return the second
     * @throws MiddlewareException
     */
    public short getSecond() throws MiddlewareException {
        if(!isInitialized()) {
            throw new MiddlewareException(StatusCode.STATUS_CODE_NOT_INITIALIZED);
        }
        return internalGetSecond();
    }

    /**
     * @return the millisecond
     * @throws MiddlewareException
     */
    public short getMillisecond() throws MiddlewareException {
        if(!isInitialized()) {
            throw new MiddlewareException(StatusCode.STATUS_CODE_NOT_INITIALIZED);
        }
        // The fraction is converted to milliseconds; a SECOND value gives 0.
        return (short)internalGetSubSecond(Resolution.RESOLUTION_MILLISECOND);
    }

    /**
     * @return the resolution
     */
    public Resolution getResolution() {
        // SECOND when the fraction is 0. UNKNOWN before any set and after reset.
        return resolution;
    }

    /**
     * @return the subSecond
     */
    public long getSubSecond() {
        // In units of getResolution(). Half a second reads 500 with MILLISECOND, and 0 is returned
        // when the resolution is SECOND.
        return subSecond;
    }
    
    @Override
    public long getSerializedLength() {
        return getSerializedBodyLength();
    }

    private long getSerializedBodyLength() {
        return getResolution().getLength();
    }
    
    /**
     * The header is taken from the array element at offset. For an offset past the array's end or
     * an unknown header, the assert fires only when assertions are enabled; otherwise 0 is returned.
     */
    public static int getSerializedBodyLength(byte[] serializedBody, int offset) {
        // Validate parameters.
        if(serializedBody.length > offset) {

            if(EncodingBitmap.isSecondEncodingHeader(serializedBody[offset])) {
                return getMaxSerializedBodyLength(Resolution.RESOLUTION_SECOND);
            }
            else if(EncodingBitmap.isMillisecondEncodingHeader(serializedBody[offset])) {
                return getMaxSerializedBodyLength(Resolution.RESOLUTION_MILLISECOND);
            }
            else if(EncodingBitmap.isMicrosecondEncodingHeader(serializedBody[offset])) {
                return getMaxSerializedBodyLength(Resolution.RESOLUTION_MICROSECOND);
            }
            else if(EncodingBitmap.isNanosecondEncodingHeader(serializedBody[offset])) {
                return getMaxSerializedBodyLength(Resolution.RESOLUTION_NANOSECOND);
            }
        }

        assert(false);
        return 0;
    }
    
    public static int getMaxSerializedBodyLength(Resolution resolution) {
        return resolution.getLength();
    }
    
    public static int getMaxSerializedBodyLength(boolean shouldSerializeMilliseconds) {
        return shouldSerializeMilliseconds ? getMaxSerializedBodyLength(Resolution.RESOLUTION_MILLISECOND) : getMaxSerializedBodyLength(Resolution.RESOLUTION_SECOND);
    }
    
    public static int getMaxSerializedLength(Resolution resolution) {
        return getMaxSerializedBodyLength(resolution);
    }
    
    public static int getMaxSerializedLength(boolean shouldSerializeMilliseconds) {
        return getMaxSerializedBodyLength(shouldSerializeMilliseconds);
    }

    public static boolean isValidSerializedBodyLength(int serializedBodyLength) {
        return Resolution.isValidSerializedBodyLength(serializedBodyLength);
    }

    /**
     * Returns time value as Calendar.
     * @param timeZone Time zone of the returned calendar.
     * @return Calendar with the time fields set
     * @throws MiddlewareException
     */
    public Calendar getCalendar(TimeZone timeZone) throws MiddlewareException {
        if(!isInitialized()) {
            throw new MiddlewareException(StatusCode.STATUS_CODE_NOT_INITIALIZED);
        }
        // Calendar.getInstance starts at the current instant, so the date fields keep today's date
        // in that zone. Only the time-of-day fields are overwritten, and a finer fraction is
        // reduced to milliseconds.
        Calendar c = Calendar.getInstance(timeZone);
        c.set(Calendar.HOUR_OF_DAY, getHour());
        c.set(Calendar.MINUTE, getMinute());
        c.set(Calendar.SECOND, getSecond());
        c.set(Calendar.MILLISECOND, getMillisecond());
        return c;
    }

    /**
     * Returns time value as Calendar in local time zone.
     * @return Calendar with the time fields set
     * @throws MiddlewareException
     */
    public Calendar getCalendar() throws MiddlewareException {
        if(!isInitialized()) {
            throw new MiddlewareException(StatusCode.STATUS_CODE_NOT_INITIALIZED);
        }
        // As above, the date fields keep today's date in the default zone.
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, getHour());
        c.set(Calendar.MINUTE, getMinute());
        c.set(Calendar.SECOND, getSecond());
        c.set(Calendar.MILLISECOND, getMillisecond());
        return c;
    }

    @Override
    public String getFromStringFormat() {
        return "hh:mm[:ss[.mmm[uuu[nnn]]]]";
    }

    @Override
    public void fromString(MessageValidator messageValidator) throws MiddlewareException {
        // Handle special case of uninitialized value.
        if(messageValidator.getLength() - messageValidator.getOffset() >=
            UNINITIALISED_STRING.length()) {
            // The token must be the whole remaining message. With trailing bytes it throws. On any
            // other text the offset is restored and the digits are parsed from the start.
            int originalOffset = messageValidator.getOffset();
            byte[] buffer = new byte[UNINITIALISED_STRING.length()];
            messageValidator.validateBytesCopy(buffer.length, buffer, 0);
            if(Arrays.equals(buffer, UNINITIALISED_STRING.getBytes())) {
                if(!messageValidator.isEndOfMessage()) {
                    throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_LENGTH);
                }
                reset();
                return;
            }
            messageValidator.setOffset(originalOffset);
        }

        // Validate message and deserialize.
        short hour = 0;
        short minute = 0;
        short second = 0;
        // Text allows hour 0 to 23 and minute and second 0 to 59, so a leap second cannot be
        // written in text even though set accepts a second of 60.
        hour = (short)messageValidator.validateUnsignedAsciiIntegralShort(2, 0L, 23L, null);
        messageValidator.validateBytes(1);
        minute = (short)messageValidator.validateUnsignedAsciiIntegralShort(2, 0L, 59L, null);
        // hh:mm alone sets the seconds and the fraction to 0.
        if(messageValidator.isEndOfMessage()) {
            set(hour, minute, 0, 0);
        }
        else {
            messageValidator.validateBytes(1);
            second = (short)messageValidator.validateUnsignedAsciiIntegralShort(2, 0L, 59L, null);
            // The length left after the seconds picks the form. 4 is a separator plus 3
            // millisecond digits, 7 is a separator plus 6 microsecond digits, and 10 is a
            // separator plus 9 nanosecond digits. Any other length throws.
            switch(messageValidator.getRemainingLength())
            {
            case 0:
                set(hour, minute, second, 0);
                break;
            case 4:
            {
                int millisecond = 0;
                messageValidator.validateBytes(1);
                millisecond = (int)messageValidator.validateUnsignedAsciiIntegralInt(3, 0L, 999L, null);
                set(hour, minute, second, millisecond);
                break;
                }
            case 7:
            {
                int microsecond = 0;
                messageValidator.validateBytes(1);
                microsecond = (int)messageValidator.validateUnsignedAsciiIntegralInt(6, 0L, 999999L, null);
                set(hour, minute, second, microsecond, Resolution.RESOLUTION_MICROSECOND);
                break;
                }
            case 10:
            {
                int nanosecond = 0;
                messageValidator.validateBytes(1);
                nanosecond = (int)messageValidator.validateUnsignedAsciiIntegralInt(9, 0L, 999999999L, null);
                set(hour, minute, second, nanosecond, Resolution.RESOLUTION_NANOSECOND);
                break;
                }
            default:
                throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_LENGTH);
            }
        }
    }

    // Nested types
    public static class Hours extends com.ralnotro.middleware.fieldtypes.timecommon.Hours {
        /**
         * Constructor
         * @param value number of hours
         */
        public Hours(int value) {
            super(value);
        }
        /**
         * Number of hours per day
         */
        public static final int NUMBER_PER_DAY = (int)TRAITS.getNumberPerDay();
        /**
         * Number of seconds per hour
         */
        public static final int SECONDS_PER_UNIT = TRAITS.getSuperSecondTraits().getSecondsPerUnit();

    }

    public static class Minutes extends com.ralnotro.middleware.fieldtypes.timecommon.Minutes {
        /**
         * Constructor
         * @param value number of minutes
         */
        public Minutes(int value) {
            super(value);
        }
        /**
         * Number of minutes per day
         */
        public static final int NUMBER_PER_DAY = (int)TRAITS.getNumberPerDay();
        /**
         * Number of seconds per minute
         */
        public static final int SECONDS_PER_UNIT = TRAITS.getSuperSecondTraits().getSecondsPerUnit();
    }

    public static class Seconds extends com.ralnotro.middleware.fieldtypes.timecommon.Seconds {
        /**
         * Constructor
         * @param value number of seconds
         */
        public Seconds(long value) {
            super(value);
        }
        /**
         * Number of seconds per day
         */
        public static final int NUMBER_PER_DAY = (int)TRAITS.getNumberPerDay();
        /**
         * Number of units per second
         */
        public static final int NUMBER_PER_SECOND = (int)TRAITS.getResolution().getNumberPerSecond();
        /**
         * Number of seconds per unit
         */
        public static final int SECONDS_PER_UNIT = TRAITS.getSuperSecondTraits().getSecondsPerUnit();
    }

    public static class Milliseconds extends com.ralnotro.middleware.fieldtypes.timecommon.Milliseconds {
        /**
         * Constructor
         * @param value number of milliseconds
         */
        public Milliseconds(long value) {
            super(value);
        }
        /**
         * Number of milliseconds per day
         */
        public static final long NUMBER_PER_DAY = TRAITS.getNumberPerDay();
        /**
         * Number of milliseconds per second
         */
        public static final int NUMBER_PER_SECOND = (int)TRAITS.getResolution().getNumberPerSecond();
    }

    public static class Microseconds extends com.ralnotro.middleware.fieldtypes.timecommon.Microseconds {
        /**
         * Constructor
         * @param value number of microseconds
         */
        public Microseconds(long value) {
            super(value);
        }
        /**
         * Number of microseconds per day
         */
        public static final long NUMBER_PER_DAY = TRAITS.getNumberPerDay();
        /**
         * Number of microseconds per second
         */
        public static final long NUMBER_PER_SECOND = TRAITS.getResolution().getNumberPerSecond();
    }

    public static class Nanoseconds extends com.ralnotro.middleware.fieldtypes.timecommon.Nanoseconds {
        /**
         * Constructor
         * @param value number of nanoseconds
         */
        public Nanoseconds(long value) {
            super(value);
        }
        /**
         * Number of nanoseconds per day
         */
        public static final long NUMBER_PER_DAY = TRAITS.getNumberPerDay();
        /**
         * Number of nanoseconds per second
         */
        public static final long NUMBER_PER_SECOND = TRAITS.getResolution().getNumberPerSecond();
    }

    /**
     * Layout of the leading byte that every encoding shares. In the seconds encoding that byte is
     * the hour, 0 to 23, which fits in the low 5 bits and so leaves both flag fields 0. The other
     * encodings set HasEncodedFormat to 1 and name their resolution in EncodingFormat.
     */
    private static class EncodingBitmap {
        static final BitField Unused = new BitField(0, 5);
        static final BitField Header = new BitField(Unused.getOffsetPlusLength(), 3);
        static final BitField EncodingFormat = new BitField(Unused.getOffsetPlusLength(), 2);
        static final BitField HasEncodedFormat = new BitField(EncodingFormat.getOffsetPlusLength(), 1);

        private static final byte ENCODING_FORMAT_MILLISECONDS = 0;
        private static final byte ENCODING_FORMAT_MICROSECONDS = 1;
        /**
         * Format code 2 matches none of the header tests, so deserialize rejects a header that
         * carries it.
         */
        private static final byte ENCODING_FORMAT_NANOSECONDS = 3;
        
        public static boolean isSecondEncodingHeader(byte header) {
            return 0 == HasEncodedFormat.getShifted(header) && 0 == EncodingFormat.getShifted(header);
        }
        
        public static boolean isMillisecondEncodingHeader(byte header) {
            return 1 == HasEncodedFormat.getShifted(header) && ENCODING_FORMAT_MILLISECONDS == EncodingFormat.getShifted(header);
        }
        
        public static boolean isMicrosecondEncodingHeader(byte header) {
            return 1 == HasEncodedFormat.getShifted(header) && ENCODING_FORMAT_MICROSECONDS == EncodingFormat.getShifted(header);
        }
        
        public static boolean isNanosecondEncodingHeader(byte header) {
            return 1 == HasEncodedFormat.getShifted(header) && ENCODING_FORMAT_NANOSECONDS == EncodingFormat.getShifted(header);
        }
    }

    /**
     * Builds a lone header byte with has-format 1 and format code 3. These are the flags
     * internalSerialize writes for nanoseconds.
     */
    public static byte getNanosecondEncodingHeader() {
        byte header = 0;
        header = EncodingBitmap.HasEncodedFormat.set(header, 1);
        header = EncodingBitmap.EncodingFormat.set(header, EncodingBitmap.ENCODING_FORMAT_NANOSECONDS);
        return header;
    }
    
    /**
     * Fields run from offset 0 upward and total 5+6+6+10+2+2+1 = 32 bits. The top three fields
     * line up with EncodingBitmap's fields in the leading byte of the big-endian value, so
     * deserialize can tell this encoding from the others by its first byte alone. The 5-bit hour
     * holds up to 31, the 6-bit minute and second up to 63, and the 10-bit millisecond up to 1023.
     */
    private static class MillisecondEncodingBitmap {
        // 05: hour
        // 06: minute
        // 06: second
        // 10: millisecond
        // 02: unused
        // 02: encodingFormat
        // 01: hasEncodedFormat
        static final BitField Hour = new BitField(0, 5);
        static final BitField Minute = new BitField(Hour.getOffsetPlusLength(), 6);
        static final BitField Second = new BitField(Minute.getOffsetPlusLength(), 6);
        static final BitField Millisecond = new BitField(Second.getOffsetPlusLength(), 10);
        static final BitField Unused = new BitField(Millisecond.getOffsetPlusLength(), 2);
        static final BitField EncodingFormat = new BitField(Unused.getOffsetPlusLength(), 2);
        static final BitField HasEncodedFormat = new BitField(EncodingFormat.getOffsetPlusLength(), 1);
    }
    
    /**
     * 20+17+2+1 = 40 bits. The 20-bit field holds up to 1048575, which covers 0 to 999999
     * microseconds. The 17-bit field holds up to 131071, which covers the 86400 seconds of a day.
     */
    private static class MicrosecondEncodingBitmap{
        // 20: microseconds
        // 17: seconds
        // 02: encodingFormat
        // 01: hasEncodedFormat
        static final BitField Microseconds = new BitField(0, 20);
        static final BitField Seconds = new BitField(Microseconds.getOffsetPlusLength(), 17);
        static final BitField EncodingFormat = new BitField(Seconds.getOffsetPlusLength(), 2);
        static final BitField HasEncodedFormat = new BitField(EncodingFormat.getOffsetPlusLength(), 1);
    }
    
    /**
     * 30+17+6+2+1 = 56 bits. The 30-bit field holds up to 1073741823, which covers 0 to 999999999
     * nanoseconds.
     */
    private static class NanosecondEncodingBitmap{
        // 30: nanoseconds
        // 17: seconds
        // 06: unused
        // 02: encodingFormat
        // 01: hasEncodedFormat
        static final BitField Nanoseconds = new BitField(0, 30);
        static final BitField Seconds = new BitField(Nanoseconds.getOffsetPlusLength(), 17);
        static final BitField Unused = new BitField(Seconds.getOffsetPlusLength(), 6);
        static final BitField EncodingFormat = new BitField(Unused.getOffsetPlusLength(), 2);
        static final BitField HasEncodedFormat = new BitField(EncodingFormat.getOffsetPlusLength(), 1);
    }

    // Private functions

    /**
     * Deserializes time. Advances MessageValidator and sets internal value on success.
     * Decodes the encoding of the given resolution.
     * 
     * @param messageValidator the message being deserialized
     * @param resolution the encoded resolution
     * @throws MiddlewareException
     */
    private void internalDeserialize(MessageValidator messageValidator, Resolution resolution) throws MiddlewareException {
        // Determine and deserialize based on resolution.
        switch(resolution) {
            // Three unsigned bytes in the order hour, minute, second. The hour byte is also the
            // header byte, and the seconds header test only matches it below 32.
            case RESOLUTION_SECOND: {
                // initialize value.
                int hour = messageValidator.validateUnsignedBinaryIntegralByte();
                int minute = messageValidator.validateUnsignedBinaryIntegralByte();
                int second = messageValidator.validateUnsignedBinaryIntegralByte();
                set(hour, minute, second, 0);
                break;
            }
            case RESOLUTION_MILLISECOND: {
                
                // Every bit field passes through set, which checks its range. A 10-bit millisecond
                // of 1000 to 1023, or a minute of 60 to 63, is rejected there.
                long time=messageValidator.validateUnsignedBinaryIntegral(Resolution.RESOLUTION_MILLISECOND.getLength(), MessageHandler.Endian.ENDIAN_BIG);
                // initialize value.
                int millisecondHour = (int)MillisecondEncodingBitmap.Hour.getShifted(time);
                int millisecondMinute = (int)MillisecondEncodingBitmap.Minute.getShifted(time);
                int millisecondSecond = (int)MillisecondEncodingBitmap.Second.getShifted(time);
                int milliseconds = (int)MillisecondEncodingBitmap.Millisecond.getShifted(time);            
                set(millisecondHour, millisecondMinute, millisecondSecond, milliseconds);
                break;
            }
            case RESOLUTION_MICROSECOND: {
                // The 17-bit seconds field can carry up to 131071 and the 20-bit field up to
                // 1048575. set rejects 86400 seconds or more, and 1000000 microseconds or more.
                long microSecondTime=messageValidator.validateUnsignedBinaryIntegral(Resolution.RESOLUTION_MICROSECOND.getLength(), MessageHandler.Endian.ENDIAN_BIG);
                // initialize value
                long microSeconds = MicrosecondEncodingBitmap.Microseconds.getShifted(microSecondTime);
                long microSecondSeconds = MicrosecondEncodingBitmap.Seconds.getShifted(microSecondTime);
                set(microSecondSeconds, microSeconds, Resolution.RESOLUTION_MICROSECOND);
                break;
            }
            case RESOLUTION_NANOSECOND: {
                // set rejects a seconds field of 86400 or more and a nanosecond field of
                // 1000000000 or more.
                long nanoSecondTime=messageValidator.validateUnsignedBinaryIntegral(Resolution.RESOLUTION_NANOSECOND.getLength(), MessageHandler.Endian.ENDIAN_BIG);
                // initialize value
                long nanoSeconds = NanosecondEncodingBitmap.Nanoseconds.getShifted(nanoSecondTime);
                long nanoSecondSeconds = NanosecondEncodingBitmap.Seconds.getShifted(nanoSecondTime);
                set(nanoSecondSeconds, nanoSeconds, Resolution.RESOLUTION_NANOSECOND);
                break;
            }
            default:
                throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_PARAMETER);
        }
    }

    /**
     * Serializes time to given resolution.
     *
     * @param messageBuilder the message being built
     * @param resolution the resolution to encode
     * @throws MiddlewareException
     */
    private void internalSerialize(MessageBuilder messageBuilder, Resolution resolution) throws MiddlewareException {
        // Serialize based on resolution.
        switch(resolution) {
            case RESOLUTION_SECOND: {
                short hour = getHour();
                short minute = getMinute();
                short second = getSecond();
                // Hour goes first, so its value below 24 keeps the header flag bits clear.
                messageBuilder.appendUByte(hour);
                messageBuilder.appendUByte(minute);
                messageBuilder.appendUByte(second);
                break;
            }
            case RESOLUTION_MILLISECOND: {
                short millisecondHour = getHour();
                short millisecondMinute = getMinute();
                short millisecondSecond = getSecond();
                short milliseconds = getMillisecond();
                long millisecondBuffer = 0;
                // Hour, minute and second come from secondsInDay. The fraction is converted to
                // milliseconds to fit the 10-bit field. The unused bits stay 0.
                millisecondBuffer = MillisecondEncodingBitmap.Hour.set(millisecondBuffer, millisecondHour);
                millisecondBuffer = MillisecondEncodingBitmap.Minute.set(millisecondBuffer, millisecondMinute);
                millisecondBuffer = MillisecondEncodingBitmap.Second.set(millisecondBuffer, millisecondSecond);
                millisecondBuffer = MillisecondEncodingBitmap.Millisecond.set(millisecondBuffer, milliseconds);
                millisecondBuffer = MillisecondEncodingBitmap.EncodingFormat.set(millisecondBuffer, EncodingBitmap.ENCODING_FORMAT_MILLISECONDS);
                millisecondBuffer = MillisecondEncodingBitmap.HasEncodedFormat.set(millisecondBuffer, 1L);
                messageBuilder.appendUIntegral(millisecondBuffer, Resolution.RESOLUTION_MILLISECOND.getLength(), MessageHandler.Endian.ENDIAN_BIG);
                break;
            }
            case RESOLUTION_MICROSECOND: {
                // The stored fraction is converted from its own resolution. A value stored at
                // SECOND has subSecond 0 and writes 0 here.
                long microseconds = Resolution.convertResolution(getSubSecond(), getResolution(), Resolution.RESOLUTION_MICROSECOND);
                long microsecondSeconds = this.internalGetTotal(Resolution.RESOLUTION_SECOND);
                long microsecondBuffer = 0;
                microsecondBuffer = MicrosecondEncodingBitmap.Microseconds.set(microsecondBuffer, microseconds);
                microsecondBuffer = MicrosecondEncodingBitmap.Seconds.set(microsecondBuffer, microsecondSeconds);
                microsecondBuffer = MicrosecondEncodingBitmap.EncodingFormat.set(microsecondBuffer, EncodingBitmap.ENCODING_FORMAT_MICROSECONDS);
                microsecondBuffer = MicrosecondEncodingBitmap.HasEncodedFormat.set(microsecondBuffer, 1L);
                messageBuilder.appendUIntegral(microsecondBuffer, Resolution.RESOLUTION_MICROSECOND.getLength(), MessageHandler.Endian.ENDIAN_BIG);
                break;
            }
            case RESOLUTION_NANOSECOND: {
                // Same as the microsecond case: the fraction is converted from the stored
                // resolution, and a SECOND value writes 0.
                long nanoseconds = Resolution.convertResolution(getSubSecond(), getResolution(), Resolution.RESOLUTION_NANOSECOND);
                long nanosecondSeconds = this.internalGetTotal(Resolution.RESOLUTION_SECOND);
                long nanosecondBuffer = 0;
                nanosecondBuffer = NanosecondEncodingBitmap.Nanoseconds.set(nanosecondBuffer, nanoseconds);
                nanosecondBuffer = NanosecondEncodingBitmap.Seconds.set(nanosecondBuffer, nanosecondSeconds);
                nanosecondBuffer = NanosecondEncodingBitmap.EncodingFormat.set(nanosecondBuffer, EncodingBitmap.ENCODING_FORMAT_NANOSECONDS);
                nanosecondBuffer = NanosecondEncodingBitmap.HasEncodedFormat.set(nanosecondBuffer, 1L);
                messageBuilder.appendUIntegral(nanosecondBuffer, Resolution.RESOLUTION_NANOSECOND.getLength(), MessageHandler.Endian.ENDIAN_BIG);
                break;
            }
            default:
                throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_PARAMETER);
        }
    }

    /**
     * Initializes value with seconds in day and a subsecond fraction.
     * 
     * @param secondsInDay Julian time in seconds to set
     * @param subSecondComponent fraction of seconds to set
     * @param resolution fraction resolution
     * @throws MiddlewareException
     */
    private void internalSet(long secondsInDay, long subSecondComponent, Resolution resolution) throws MiddlewareException
    {
        // Validate parameters.
        if(secondsInDay < 0)
        {
            throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_PARAMETER);
        }
        // Set the sub-second component, this validates the sub-second parameters.
        internalSetSubSecond(subSecondComponent, resolution);

        // The fraction is set first. A rejected fraction therefore throws before the object is
        // marked initialized and before its seconds change.
        isInitialized = true;
        this.secondsInDay = secondsInDay;
    }

    private void internalSetSubSecond(long subSecondComponent, Resolution resolution) throws MiddlewareException
    {
        // Validate parameters.
        if(resolution == null || subSecondComponent < 0)
        {
            throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_PARAMETER);
        }
        
        // Zero is stored the same way whatever resolution it came with, so 12:00:00 set with 0
        // milliseconds or with 0 nanoseconds ends up with identical fields.
        if(resolution == Resolution.RESOLUTION_SECOND || subSecondComponent == 0) {
            // Internally store also zero value as resolution second and sub second zero component.
            this.resolution = Resolution.RESOLUTION_SECOND;
            this.subSecond = 0;
            return;
        }

        // Reduce number to the coarsest resolution that keeps the value exact.
        if(0 != Resolution.getResolutionComponent(subSecondComponent, resolution)) {
            this.resolution = resolution;
            this.subSecond = subSecondComponent;
        }
        else {
            // The value steps down until its component at the current resolution is nonzero. For
            // example, 500000000 nanoseconds becomes 500000 microseconds and then 500
            // milliseconds, which is kept.
            long newValue = Resolution.convertResolution(subSecondComponent, resolution, resolution.getParent());
            internalSetSubSecond(newValue, resolution.getParent());
        }
    }

    /**
     * Function returns time since midnight in the given resolution.
     * @throws MiddlewareException
     */
    private long internalGetTotal(Resolution resolution) throws MiddlewareException
    {
        if(resolution == Resolution.RESOLUTION_SECOND) {
            return secondsInDay;
        }

        // The largest result is 86399 times 1000000000 plus 999999999, about 8.64e13, well inside
        // a long.
        return secondsInDay * resolution.getNumberPerSecond() + internalGetSubSecond(resolution);
    }
    
    /**
     * Returns the stored fraction in the requested unit. The nanosecond maximum, 999999999, fits
     * in an int. A value stored at SECOND yields 0 at any resolution. An unknown stored
     * resolution, as after reset, throws.
     */
    private int internalGetSubSecond(Resolution resolution) throws MiddlewareException
    {
        switch(getResolution()) {
            case RESOLUTION_SECOND: {
                return 0;
            }
            case RESOLUTION_MILLISECOND: {
                return (int)Resolution.convertResolution(subSecond, Milliseconds.TRAITS.getResolution(), resolution);
            }
            case RESOLUTION_MICROSECOND: {
                return (int)Resolution.convertResolution(subSecond, Microseconds.TRAITS.getResolution(), resolution);
            }
            case RESOLUTION_NANOSECOND: {
                return (int)Resolution.convertResolution(subSecond, Nanoseconds.TRAITS.getResolution(), resolution);
            }
            default: {
                throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_PARAMETER);
            }
        }
    }
    
    private short internalGetHour()  throws MiddlewareException 
    {
    	// Example: 45296 seconds / 3600 = hour 12.
    	return (short)(internalGetTotal(Seconds.TRAITS.getResolution()) / Hours.SECONDS_PER_UNIT);
    }
    
    private short internalGetMinute() throws MiddlewareException
    {
        // Example: 45296 / 60 = 754 minutes, and 754 % 60 = 34.
        long totalMinutes = (internalGetTotal(Seconds.TRAITS.getResolution()) / Minutes.SECONDS_PER_UNIT);
        return (short)(totalMinutes % 60);
    }
    
    
    private short internalGetSecond() throws MiddlewareException
    {
    	// Example: 45296 % 60 = 56.
    	long totalSeconds = (internalGetTotal(Seconds.TRAITS.getResolution()));
        return (short)(totalSeconds % Minutes.SECONDS_PER_UNIT);
    }
}
