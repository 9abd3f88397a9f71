package com.ralnotro.middleware.fieldtypes;

import com.ralnotro.middleware.StatusCode;
import com.ralnotro.middleware.activbase.MessageBuilder;
import com.ralnotro.middleware.activbase.MessageValidator;
import com.ralnotro.middleware.activbase.MiddlewareException;
import com.ralnotro.middleware.fieldtypes.timecommon.Resolution;
import com.ralnotro.middleware.fieldtypes.timecommon.Traits;

import java.util.Calendar;
import java.util.TimeZone;

/** Combines a Date field with a Time field to provide a general date-and-time field */
public class DateTime
	extends BaseFieldType
	implements Comparable<DateTime>
{
	/**
	 * Returned by every toString overload while the object is uninitialised.
	 */
	static final String UNINITIALISED_STRING = "[NotInitialized]";
	/** The field type identifier */
	public static final short FIELD_TYPE = FieldTypeConsts.FIELD_TYPE_DATE_TIME;
	
	/* --------------------------------
	 * Constructors and Initializers
	 * -------------------------------- */
	/** Construct an uninitialised date-time object */
	public DateTime()
	{
		this.date = new Date();
		this.time = new Time();
	}
	/*
	 * Construct a date-time object copied from the supplied field type object
	 */
	public DateTime(final IFieldType fieldType)
		throws MiddlewareException
	{
		// this() runs first so that date and time are non-null before assign copies into them.
		this();
		assign(fieldType);
	}
	/** Construct an initialised date-time object from the supplied Calendar object */
	public DateTime(final Calendar c)
		throws MiddlewareException
	{
		this();
		this.date = new Date(c);
		this.time = new Time(c);
		isInitialized = true;
	}
	/** Construct an initialised date-time object from the supplied values */
	public DateTime(final int year, final int month, final int day, final int hour, final int minute,
		final int second)
		throws MiddlewareException
	{
		this();
		this.date = new Date(year, month, day);
		this.time = new Time(hour, minute, second);
		isInitialized = true;
	}
	/** Construct an initialised date-time object from the supplied values */
	public DateTime(final int year, final int month, final int day, final int hour, final int minute,
		final int second, final int millisecond)
		throws MiddlewareException
	{
		this();
		this.date = new Date(year, month, day);
		this.time = new Time(hour, minute, second, millisecond);
		isInitialized = true;
	}
	/** Construct a date-time object from the supplied date and time field objects,
	    which must be either both initialised or both uninitialised */
	public DateTime(final Date date, final Time time)
		throws MiddlewareException
	{
		this();
		// Stores the caller's objects as they are, so later changes to them, for example through
		// the static changeTimeZone, show through this object.
		this.date = date;
		this.time = time;
		// Mixed states are rejected, which is why either part's flag alone decides isInitialized
		// below.
		if (date.isInitialized() != time.isInitialized())
		{
			throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_PARAMETER);
		}
		isInitialized = date.isInitialized() && time.isInitialized();
	}
	/* --------------------------------
	 * End Constructors and Initializers
	 * -------------------------------- */

	/* --------------------------------
	 * Equality, Hashcode and Comparison
	 * -------------------------------- */
	/** Returns a hashcode for the object */
	public int hashCode()
	{
		return date.hashCode() + time.hashCode();
	}
	/** Checks if the object is equal to rhs; uninitialised objects are never equal */
	public boolean equals(final Object o)
	{
		if (!(o instanceof DateTime))
		{
			return false;
		}
		DateTime item = (DateTime)o;
		// An uninitialised object is unequal even to itself, although hashCode still combines the
		// parts.
		if ((!isInitialized) || (!item.isInitialized))
		{
			return false;
		}
	
		return date.equals(item.date) && time.equals(item.time);
	}
	/** Compares this object with rhs */
	public int compareTo(final DateTime rhs)
	{
		if (!isInitialized())
		{
			// An uninitialised object sorts before an initialised one, and two uninitialised
			// objects compare as equal.
			return rhs.isInitialized() ? -1 : 0;
		}
	
		int dateCompare = date.compareTo(rhs.date);
		return dateCompare == 0 ? time.compareTo(rhs.time) : dateCompare;
	}
	/* --------------------------------
	 * End Equality, Hashcode and Comparison
	 * -------------------------------- */

	/* --------------------------------
	 * Utility Functions
	 * -------------------------------- */
	/*
	 * Returns initialised date-time object with current UTC (Coordinated universal time)
	 * date and time. UTC is basically GMT in this case
	 */
	public static DateTime createUtcDateTime()
		throws MiddlewareException
	{
		// The GMT zone gives UTC fields for the current instant.
		return new DateTime(Calendar.getInstance(TimeZone.getTimeZone("GMT")));
	}
	/* --------------------------------
	 * End Utility Functions
	 * -------------------------------- */

	/* --------------------------------
	 * Serialization and Validation
	 * -------------------------------- */
	/** Validate a length and body pair, given a MessageValidator holding a buffer containing them.
	    serializedBodyOffset gets set with the offset to the body and serializedBodyLength gets set
	    with the serialized body length */
	public static void validateSerializedLengthAndBody(final MessageValidator messageValidator,
		int[] serializedBodyOffset, int[] serializedBodyLength)
		throws MiddlewareException
	{
		int offset = messageValidator.getOffset();
	
		// Either out array may be null when the caller does not need that value. The length is the
		// distance the validator's offset moved, measured from before validation.
		if (serializedBodyOffset != null)
		{
			serializedBodyOffset[0] = offset;
		}
	
		// Validates with no length limit, as the unbounded sentinel.
		validateSerializedLengthAndBody(messageValidator, 0xFFFFFFFFL);
	
		if (serializedBodyLength != null)
		{
			serializedBodyLength[0] = messageValidator.getOffset() - offset;
		}
	}
	/** Deserialize the data identified by the length and body into this object */
	public void deserializeLengthAndBody(final MessageValidator messageValidator, 
		final long maxSerializedBodyLength)
		throws MiddlewareException
	{
		// There is no separate length prefix here: the date and time bodies follow each other
		// directly, so this is plain deserialize.
		deserialize(messageValidator, maxSerializedBodyLength);
	}
	/** Deserialize the data identified by the length and body into this object */
	public void deserializeLengthAndBody(final MessageValidator messageValidator)
		throws MiddlewareException
	{
		deserializeLengthAndBody(messageValidator, 0xFFFFFFFFL);
	}
	/* Validates a serialized date body followed by a serialized time body */
	static void validateSerializedLengthAndBody(final MessageValidator messageValidator,
		final long maxSerializedBodyLength)
		throws MiddlewareException
	{
		long dateMaxSerializedBodyLength = getDateMaxSerializedBodyLength(maxSerializedBodyLength);
	
		long timeMaxSerializedBodyLength = getTimeMaxSerializedBodyLength(maxSerializedBodyLength);
	
		Date.validateSerializedLengthAndBody(messageValidator, dateMaxSerializedBodyLength);
	
		Time.validateSerializedLengthAndBody(messageValidator, timeMaxSerializedBodyLength);
	}
	/** See corresponding description in IFieldType.java */
	public void deserialize(final MessageValidator messageValidator, final long maxSerializedBodyLength)
		throws MiddlewareException
	{
		long dateMaxSerializedBodyLength = getDateMaxSerializedBodyLength(maxSerializedBodyLength);
	
		long timeMaxSerializedBodyLength = getTimeMaxSerializedBodyLength(maxSerializedBodyLength);
	
		// Both parts are read into new objects and stored only after both succeed. If either
		// deserialize throws, this object keeps its previous value.
		Date date = new Date();
		date.deserialize(messageValidator, dateMaxSerializedBodyLength);
	
	        Time time = new Time();
		time.deserialize(messageValidator, timeMaxSerializedBodyLength);
	
		this.date = date;
		this.time = time;
		isInitialized = true;
	}
	/** Serialize a (non-optimizing) length and body pair via the supplied MessageBuilder */
	public void serializeLengthAndBody(final MessageBuilder messageBuilder)
		throws MiddlewareException
	{
		serializeLengthAndBody(messageBuilder, 0xFFFFFFFFL);
	}
	/** Serialize a (optimizing) length and body pair via the supplied MessageBuilder */
	public void serializeLengthAndBody(final MessageBuilder messageBuilder,
		final long maxSerializedBodyLength)
		throws MiddlewareException
	{
		serialize(messageBuilder, maxSerializedBodyLength);
	}
	/** See corresponding description in IFieldType.java */
	public void serialize(final MessageBuilder messageBuilder, final long maxSerializedBodyLength)
		throws MiddlewareException
	{
		if (!isInitialized())
		{
			throw new MiddlewareException(StatusCode.STATUS_CODE_NOT_INITIALIZED);
		}
	
		long dateMaxSerializedBodyLength = getDateMaxSerializedBodyLength(maxSerializedBodyLength);
	
		long timeMaxSerializedBodyLength = getTimeMaxSerializedBodyLength(maxSerializedBodyLength);
	
		// Date is written before time, the same order that validate and deserialize read them in.
		date.serialize(messageBuilder, dateMaxSerializedBodyLength);
	
		time.serialize(messageBuilder, timeMaxSerializedBodyLength);
	}
	/* Returns the maximum serialize body length for the date part */
	private static long getDateMaxSerializedBodyLength(final long maxSerializedBodyLength)
		throws MiddlewareException
	{
		long dateMaxSerializedBodyLength;
		// 0xFFFFFFFF is the unbounded sentinel and is passed through unchanged to both parts.
		// Otherwise the date gets its fixed maximum, and that maximum must be strictly below the
		// total so the time is left at least one byte.
		if (0xFFFFFFFFL != maxSerializedBodyLength)
		{
			dateMaxSerializedBodyLength = Date.getMaxSerializedBodyLength();
			if (dateMaxSerializedBodyLength >= maxSerializedBodyLength)
			{
				throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_PARAMETER);
			}
		}
		else
		{
			dateMaxSerializedBodyLength = 0xFFFFFFFFL;
		}
		return dateMaxSerializedBodyLength;
	}
	/* Returns the maximum serialize body length for the time part */
	private static long getTimeMaxSerializedBodyLength(final long maxSerializedBodyLength)
		throws MiddlewareException
	{
		long timeMaxSerializedBodyLength;
		if (0xFFFFFFFFL != maxSerializedBodyLength)
		{
			long dateMaxSerializedBodyLength = Date.getMaxSerializedBodyLength();
			if (dateMaxSerializedBodyLength >= maxSerializedBodyLength)
			{
				throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_PARAMETER);
			}
			// The time gets whatever the date does not use. For example, a total of 10 with a date
			// maximum of 4 leaves 6 for the time.
			timeMaxSerializedBodyLength = maxSerializedBodyLength - dateMaxSerializedBodyLength;
		}
		else
		{
			timeMaxSerializedBodyLength = 0xFFFFFFFFL;
		}
		return timeMaxSerializedBodyLength;
	}
	/* --------------------------------
	 * End Serialization and Validation
	 * -------------------------------- */

	/* --------------------------------
	 * Property Accessors
	 * -------------------------------- */
	/** Returns the date field */
	public Date getDate()
	{ return date; }
	/** Returns the time field */
	public Time getTime()
	{ return time; }
	/* --------------------------------
	 * End Property Accessors
	 * -------------------------------- */
	
	/* --------------------------------
	 * Gregorian String Methods
	 * -------------------------------- */
	/**
	 * Returns a string to represent this object in gregorian form at the resolution of the time field
	 * If this is an uninitialised instance of this class then the constant string "[NotInitialized]" will
	 * be returned
	 */
	public String toString()
	{
		// Uses the time's own resolution, so a second-resolution time prints no fraction.
		return toString(getTime().getResolution());
	}
	/**
	 * Returns a string to represent this object in gregorian form with either seconds or
	 * millisecond resolution
	 * If this is an uninitialised instance of this class then the constant string "[NotInitialized]" will
	 * be returned
	 */
	public String toString(boolean shouldDisplayMilliseconds)
	{
		return shouldDisplayMilliseconds ? toString(Resolution.RESOLUTION_MILLISECOND) :
			toString(Resolution.RESOLUTION_SECOND);
	}
	/**
	 * Returns a string to represent this object in gregorian form, the date followed by a space and
	 * the time at the requested resolution
	 * If this is an uninitialised instance of this class then the constant string "[NotInitialized]" will
	 * be returned
	 */
	public String toString(final Resolution resolution)
	{
		if (!isInitialized())
		{
			return UNINITIALISED_STRING;
		}
		if (sbHelper == null)
		{
			sbHelper = new StringBuilder();
		}
		// The builder is reused across calls on this instance. The String returned is built from
		// it, so later calls do not alter earlier results.
		sbHelper.setLength(0);
		sbHelper.append(date.toString());
		sbHelper.append(" ");
		sbHelper.append(time.toString(resolution));
		return sbHelper.toString();
	}
	/* --------------------------------
	 * End Gregorian String Methods
	 * -------------------------------- */

	/* --------------------------------
	 * IFieldType interface functions
	 * -------------------------------- */
	/** Assigns itself to initialise the object from rhs */
	public void assign(final IFieldType fieldType)
		throws MiddlewareException
	{
		if (fieldType == this)
		{
			return; // handle the self assignment
		}
	
		if (getType() != fieldType.getType())
		{
			throw new MiddlewareException(StatusCode.STATUS_CODE_MISMATCH);
		}
		// The type check above makes this cast hold. Values are copied into this object's own date
		// and time rather than sharing the source's objects.
		final DateTime assignFrom = (DateTime)fieldType;
		isInitialized = assignFrom.isInitialized;
	
		date.assign(assignFrom.date);
		time.assign(assignFrom.time);
	}
	/** Returns the field type identifier of this object */
	public short getType()
	{
		return FIELD_TYPE;
	}
	/* --------------------------------
	 * End IFieldType interface functions
	 * -------------------------------- */
	
	/* --------------------------------
	 * Julian conversion functions
	 * -------------------------------- */
	/** Returns the julian date from the supplied julian seconds */
	public static int getJulianDate(final long julianDateTime)
	{
		// Floors rather than truncates, so negative julian seconds land on the earlier day. Java
		// division rounds toward zero, so one day is taken off when a negative value leaves a
		// remainder. With a day length of N seconds, -1 gives day -1, -N gives day -1, and -N-1
		// gives day -2.
		return (int)(julianDateTime / Time.Seconds.NUMBER_PER_DAY +
				(julianDateTime < 0L && julianDateTime % Time.Seconds.NUMBER_PER_DAY != 0 ? -1 : 0));
	}
	/** Returns the seconds within the day from the supplied julian seconds */
	public static int getJulianTime(final long julianDateTime)
	{
		// Java's % keeps the sign of the dividend, so adding a day before the second % keeps the
		// result in [0, NUMBER_PER_DAY). With a day of 86400 seconds, -1 yields 86399, which pairs
		// with day -1 from getJulianDate.
		return (int)((Time.Seconds.NUMBER_PER_DAY +julianDateTime % Time.Seconds.NUMBER_PER_DAY) %
			Time.Seconds.NUMBER_PER_DAY);
	}
	/* --------------------------------
	 * End Julian conversion functions
	 * -------------------------------- */

	/* --------------------------------
	 * Time Pass Through methods
	 * -------------------------------- */
	public short getHour()
		throws MiddlewareException
	{ return time.getHour(); }
	public short getMillisecond()
		throws MiddlewareException
	{ return time.getMillisecond(); }
	public short getMinute()
		throws MiddlewareException
	{ return time.getMinute(); }
	public short getSecond()
		throws MiddlewareException
	{ return time.getSecond(); }
	/* --------------------------------
	 * End Time Pass Through methods
	 * -------------------------------- */

	/* --------------------------------
	 * Date Pass Through methods
	 * -------------------------------- */
	public int getDay()
	{ return date.getDay(); }
	public int getMonth()
	{ return date.getMonth(); }
	public int getYear()
	{ return date.getYear(); }
	/* --------------------------------
	 * End Date Pass Through methods
	 * -------------------------------- */
	
	/** Returns the julian date for the supplied date and time SECONDS */
	public static long convertGregorianToJulianDateTime(final int year, final int month, final int day,
		final short hour, final short minute, final short second)
	{
		// The cast to long comes before the multiply so that julian day times seconds per day does
		// not overflow int.
		return (long)Date.convertGregorianToJulianDate(year, month, day) *
			Time.Seconds.NUMBER_PER_DAY + Time.convertGregorianToJulianTime(hour, minute, second);
	}
	/** Returns an initialised date-time object filled with the current local date and time */
	public static DateTime createLocalDateTime()
		throws MiddlewareException
	{
		return new DateTime(Calendar.getInstance());
	}
	/** Returns an initialised date-time object filled with the current date and time in
	    a specific timezone */
	public static DateTime createLocalDateTime(TimeZone timeZone)
		throws MiddlewareException
	{
		return new DateTime(Calendar.getInstance(timeZone));
	}
	/** Get the current instance as a Calendar. It uses default TimeZone */
	public Calendar getCalendar()
		throws MiddlewareException
	{ 
		if (!isInitialized())
		{
			throw new MiddlewareException(StatusCode.STATUS_CODE_NOT_INITIALIZED);
		}
		Calendar c = Calendar.getInstance();
		// Calendar months are zero-based, hence the -1. The calendar reads this object's values in
		// the default time zone.
		c.set(date.getYear(), date.getMonth() - 1, date.getDay(), time.getHour(), time.getMinute(),
			time.getSecond());
		// Calendar.set with six fields leaves milliseconds at the current time's value, so they
		// must be set explicitly.
		c.set(Calendar.MILLISECOND, time.getMillisecond());
		return c;
	}
	/** Get the current instance as a Calendar. It uses supplied TimeZone */
	public Calendar getCalendar(final TimeZone timeZone)
		throws MiddlewareException
	{ 
		if (!isInitialized())
		{
			throw new MiddlewareException(StatusCode.STATUS_CODE_NOT_INITIALIZED);
		}
		Calendar c = Calendar.getInstance(timeZone);
		c.set(getYear(), getMonth() - 1, getDay(), time.getHour(), time.getMinute(), time.getSecond());
		c.set(Calendar.MILLISECOND, time.getMillisecond());
		return c;
	}
	
	/** 
	 * Changes the time zone of a date time
	 * 
	 * @param fromTimeZone Source time zone.
	 * @param toTimeZone Destination time zone.
	 */	
	public void changeTimeZone(TimeZone fromTimeZone, TimeZone toTimeZone) 
		throws MiddlewareException
	{ 
		// Converts this object's own date and time fields in place.
		DateTime.changeTimeZone(this.date, this.time, fromTimeZone, toTimeZone);
	}
	
	/** 
	 * Convert a date time from one time zone to another.
	 * 
	 * @param fromTimeZone Source time zone ID. Can retrieve with <code>TimeZone.getAvailableIDs()</code>
	 * @param toTimeZone Destination time zone ID. Can retrieve with <code>TimeZone.getAvailableIDs()</code>
	 */	
	public void changeTimeZone(String fromTimeZone, String toTimeZone) 
		throws MiddlewareException
	{ 
		DateTime.changeTimeZone(this.date, this.time, fromTimeZone, toTimeZone);
	}
	
	/** 
	 * Convert a date time from one time zone to another.
	 * 
	 * @param date Represents the year month and day.
	 * @param time Represents the hours, minutes, and seconds past midnight with resolution.
	 * @param fromTimeZone Source time zone ID. Can retrieve with <code>TimeZone.getAvailableIDs()</code>
	 * @param toTimeZone Destination time zone ID. Can retrieve with <code>TimeZone.getAvailableIDs()</code>
	 */		
	public static void changeTimeZone(Date date, Time time, String fromTimeZone, String toTimeZone) 
		throws MiddlewareException
	{ 
		// An unrecognised zone ID makes TimeZone.getTimeZone return GMT rather than throw.
		DateTime.changeTimeZone(date, time, 
			TimeZone.getTimeZone(fromTimeZone), TimeZone.getTimeZone(toTimeZone));
	}
		
	/** 
	 * Convert a date time from one time zone to another.
	 * 
	 * @param date Represents the year month and day.
	 * @param time Represents the hours, minutes, and seconds past midnight with resolution.
	 * @param fromTimeZone Source time zone.
	 * @param toTimeZone Destination time zone.
	 */	
	public static void changeTimeZone(Date date, Time time, TimeZone fromTimeZone, TimeZone toTimeZone) 
		throws MiddlewareException
	{ 
		if (!date.isInitialized() || !time.isInitialized())
		{
			throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_PARAMETER);
		}
		
		// Reads the wall-clock value in the source zone and fixes it as an instant. The same
		// instant is then re-expressed in the destination zone.
		Calendar c = Calendar.getInstance(fromTimeZone);
		c.set(date.getYear(), date.getMonth() - 1, date.getDay(), time.getHour(), time.getMinute(),
			time.getSecond());
		c.set(Calendar.MILLISECOND, time.getMillisecond());
		
		long timeInMillis = c.getTimeInMillis();
		c.setTimeZone(toTimeZone);
		c.setTimeInMillis(timeInMillis);
		
		// Writes back into the supplied Date and Time objects in place. Month is back to
		// one-based.
		date.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
		time.set(c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND),
			c.get(Calendar.MILLISECOND));
	}	
	
	/** 
	 * Convert a date time from one time zone to another.
	 * 
	 * @param date Represents the year month and day.
	 * @param time Represents the hours, minutes, and seconds past midnight with resolution.
	 * @param fromTimeZone Source time zone.
	 * @param toTimeZone Destination time zone.
	 * @param fromCalendar Source calendar.
	 * @param toCalendar Destination calendar.
	 */		
	public static void changeTimeZone(Date date, Time time, TimeZone fromTimeZone, TimeZone toTimeZone, 
		Calendar fromCalendar, Calendar toCalendar) 
		throws MiddlewareException
	{ 
		if (date == null || !date.isInitialized() || time == null || !time.isInitialized())
		{
			throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_PARAMETER);
		}
		
		// Both caller calendars are overwritten, including their time zones. The same calendar may
		// be reused across calls.
		fromCalendar.setTimeZone(fromTimeZone);
		fromCalendar.set(date.getYear(), date.getMonth() - 1, date.getDay(), time.getHour(), time.getMinute(),
			time.getSecond());
		fromCalendar.set(Calendar.MILLISECOND, time.getMillisecond());
		
		toCalendar.setTimeZone(toTimeZone);
		toCalendar.setTimeInMillis(fromCalendar.getTimeInMillis());
		
		date.set(toCalendar.get(Calendar.YEAR), toCalendar.get(Calendar.MONTH) + 1, 
			toCalendar.get(Calendar.DAY_OF_MONTH));
		time.set(toCalendar.get(Calendar.HOUR_OF_DAY), toCalendar.get(Calendar.MINUTE),
			toCalendar.get(Calendar.SECOND), toCalendar.get(Calendar.MILLISECOND));
	}	

	public long getSerializedLength()
	{
		return date.getSerializedLength() + time.getSerializedLength();
	}
	public static long getMaxSerializedLength(final boolean shouldSerializeMilliseconds)
	{
		return Date.getMaxSerializedLength() +
			Time.getMaxSerializedLength(shouldSerializeMilliseconds);
	}
	public void set(final Date date, Time time)
	{
		this.date = date;
		this.time = time;
		// Marks the object initialised whatever the state of the supplied parts.
		isInitialized = true;
	}
	public void setDate(final Date date)
	{
		this.date = date;
		// Initialised only when both parts are.
		isInitialized = date.isInitialized() && time.isInitialized();
	}
	public void setTime(final Time time)
	{
		this.time = time;
		isInitialized = date.isInitialized() && time.isInitialized();
	}
	public void set(final java.util.Date d) throws MiddlewareException
	{
		// Uses the default time zone to split the instant into fields. The existing date and time
		// objects are updated in place.
		Calendar c = java.util.Calendar.getInstance();
		c.setTime(d);

		date.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DATE));
		time.set(c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND),
			c.get(Calendar.MILLISECOND));
		isInitialized = true;
	}
	public void set(final long julianDateTime, final long millisecond)
		throws MiddlewareException
	{
		Date date = new Date();
		// Splits the julian seconds into a floored day and a non-negative second within the day.
		date.set(getJulianDate(julianDateTime));
	
		Time time = new Time();
		time.set(getJulianTime(julianDateTime), millisecond);
	
		set(date, time);
	}
	public static long getMaxSerializedBodyLength(final boolean shouldSerializeMilliseconds)
	{
		return Date.getMaxSerializedBodyLength() +
			Time.getMaxSerializedBodyLength(shouldSerializeMilliseconds);
	}
	public String getFromStringFormat()
	{
		return date.getFromStringFormat() + ' ' + time.getFromStringFormat();
	}
	public void fromString(final MessageValidator messageValidator)
		throws MiddlewareException
	{
		byte[] data = messageValidator.getMessage();
		int i;
		// Splits at the first space in the message bytes. A message with no space is rejected as
		// INVALID_FORMAT. For a length of 19 with the space at index 10, dateLength is 10 and
		// timeLength is 8.
		for (i = 0; i < messageValidator.getLength (); ++i)
		{
			if (' ' == data[i])
			{
				break;
			}
		}
	
		if (messageValidator.getLength () == i)
		{
			throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_FORMAT);
		}
	
		final char[] separator = {' '};
		final int dateLength = i;
		final int timeLength = messageValidator.getLength () - (dateLength + separator.length);
	
		messageValidator.validateBytes(dateLength);
		Date date = new Date();
	
		// The date is parsed through its own validator limited to the first dateLength bytes, so
		// the date parser cannot read into the separator or the time.
		MessageValidator localMessageValidator =
			new MessageValidator(data, dateLength, messageValidator.getMessageVersion(), 0);
	
		date.fromString(localMessageValidator);
	
		messageValidator.validateBytes(separator.length, ' ', ' ');
	
		messageValidator.validateBytes(timeLength);
		Time time = new Time();
		// The same local validator is reused for the time, starting just past the single-space
		// separator.
		localMessageValidator.initialize(data, timeLength, messageValidator.getMessageVersion(),
			dateLength + separator.length);
	
		time.fromString(localMessageValidator);
	
		// Bytes left over after the time are rejected, so the date, the one space and the time
		// must fill the whole message.
		if (!messageValidator.isEndOfMessage())
		{
			throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_LENGTH);
		}
	
		set(date, time);
	}
	/* --------------------------------
	 * End IFieldType interface functions
	 * -------------------------------- */

	/* --------------------------------
	 * Date & Time manipulation functions
	 * -------------------------------- */
	/** Add a number of nanoseconds to the datetime object as described in the supplied
	    time object. */
	public void add(final Time rhs)
		throws MiddlewareException
	{
		if (!rhs.isInitialized())
		{
			throw new MiddlewareException(StatusCode.STATUS_CODE_NOT_INITIALIZED);
		}
		// The whole time value is taken as a nanosecond span, so the result ends up at nanosecond
		// resolution.
		add(rhs.getTotal(Resolution.RESOLUTION_NANOSECOND), Time.Nanoseconds.TRAITS);
	}
	/** Add a number of days to the datetime object as described in the supplied
	    Date::Days object. */
	public void add(final Date.Days days)
		throws MiddlewareException
	{
		// Only the date changes; the time of day is left as it is.
		date.add(new Date.Days(days.getValue()));
	}
	/** Add a number of hours to the datetime object as described in the supplied
	    Time::Hours object. */
	public void add(final Time.Hours hours)
		throws MiddlewareException
	{
		// Hours go through the seconds path, so the sub-second part and the resolution are kept.
		add(new Time.Seconds(hours.getValue() * Time.Hours.SECONDS_PER_UNIT));
	}
	/** Add a number of minutes to the datetime object as described in the supplied
	    Time::Minutes object. */
	public void add(final Time.Minutes minutes)
		throws MiddlewareException
	{
		add(new Time.Seconds(minutes.getValue() * Time.Minutes.SECONDS_PER_UNIT));
	}
	/** Add a number of seconds to the datetime object as described in the supplied
	    Time::Seconds object. */
	public void add(final Time.Seconds seconds)
		throws MiddlewareException
	{
		internalAddSeconds(seconds.getValue());
	}
	/** Add a number of milliseconds to the datetime object as described in the supplied
	    Time::Milliseconds object. */
	public void add(final Time.Milliseconds milliseconds)
		throws MiddlewareException
	{
		if (!isInitialized())
		{
			throw new MiddlewareException(StatusCode.STATUS_CODE_NOT_INITIALIZED);
		}
		// A zero amount returns early, so the time keeps its resolution instead of being rebuilt
		// at nanosecond resolution by internalAddNanoseconds.
		if (0x0L != milliseconds.getValue())
		{
			add(milliseconds.getValue(), Traits.TRAITS_MILLISECONDS);
		}
	}
	/** Add a number of the supplied traits to the datetime object */
	public void add(final long value, final Traits resolutionTraits)
		throws MiddlewareException
	{
		// Only traits with no super-second traits are applied. For any other traits the call
		// returns without changing the object.
		if (resolutionTraits.getSuperSecondTraits() == null)
		{
			internalAddNanoseconds(Resolution.convertResolution(value,
				resolutionTraits.getResolution(), Resolution.RESOLUTION_NANOSECOND));
		}
	}
	/** Subtract a number of nanoseconds to the datetime object as described in the supplied
	    time object. */
	public void subtract(final Time rhs)
		throws MiddlewareException
	{
		if (!rhs.isInitialized())
		{
			throw new MiddlewareException(StatusCode.STATUS_CODE_NOT_INITIALIZED);
		}
		subtract(rhs.getTotal(Resolution.RESOLUTION_NANOSECOND), Time.Nanoseconds.TRAITS);
	}
	/** Subtract a number of days to the datetime object as described in the supplied
	    Date::Days object. */
	public void subtract(final Date.Days days)
		throws MiddlewareException
	{
		date.subtract(new Date.Days(days.getValue()));
	}
	/** Subtract a number of hours to the datetime object as described in the supplied
	    Time::Hours object. */
	public void subtract(final Time.Hours hours)
		throws MiddlewareException
	{
		subtract(new Time.Seconds(hours.getValue() * Time.Hours.SECONDS_PER_UNIT));
	}
	/** Subtract a number of minutes to the datetime object as described in the supplied
	    Time::Minutes object. */
	public void subtract(final Time.Minutes minutes)
		throws MiddlewareException
	{
		subtract(new Time.Seconds(minutes.getValue() * Time.Minutes.SECONDS_PER_UNIT));
	}
	/** Subtract a number of seconds to the datetime object as described in the supplied
	    Time::Seconds object. */
	public void subtract(final Time.Seconds seconds)
		throws MiddlewareException
	{
		// Subtraction is addition of the negated amount.
		internalAddSeconds(seconds.getValue() * -1L);
	}
	/** Subtract a number of milliseconds to the datetime object as described in the supplied
	    Time::Milliseconds object. */
	public void subtract(final Time.Milliseconds milliseconds)
		throws MiddlewareException
	{
		if (!isInitialized())
		{
			throw new MiddlewareException(StatusCode.STATUS_CODE_NOT_INITIALIZED);
		}

		subtract(milliseconds.getValue(), Traits.TRAITS_MILLISECONDS);
	}
	/** Subtract a number of the supplied traits to the datetime object */
	public void subtract(final long value, final Traits resolutionTraits)
		throws MiddlewareException
	{
		if (resolutionTraits.getSuperSecondTraits() == null)
		{
			internalAddNanoseconds(Resolution.convertResolution(value * -1L,
				resolutionTraits.getResolution(), Resolution.RESOLUTION_NANOSECOND));
		}
	}
	/* --------------------------------
	 * End Date & Time manipulation functions
	 * -------------------------------- */

	/* --------------------------------
	 * Static utility functions
	 * -------------------------------- */
	/** Returns the total number of milliseconds for the held value */
	public long getTotalMilliseconds()
		throws MiddlewareException
	{
		if (!isInitialized())
		{
			throw new MiddlewareException(StatusCode.STATUS_CODE_NOT_INITIALIZED);
		}
	
		// Julian seconds scaled to milliseconds, plus the millisecond within the second.
		return convertGregorianToJulianDateTime(date.getYear(), date.getMonth(), date.getDay(),
			time.getHour(), time.getMinute(), time.getSecond()) * Time.Milliseconds.NUMBER_PER_SECOND +
				time.getMillisecond();
	}
	/* Returns the total for the held value for the date-time at Resolution.RESOLUTION_SECOND 
	 * resolution. */
	public long get()
		throws MiddlewareException
	{
		if (!isInitialized())
		{
			throw new MiddlewareException(StatusCode.STATUS_CODE_NOT_INITIALIZED);
		}
	
		// Whole julian seconds, so any sub-second part is dropped.
		return convertGregorianToJulianDateTime(date.getYear(), date.getMonth(), date.getDay(),
			time.getHour(), time.getMinute(), time.getSecond());
	}	
	
	/**
	 * Returns the time resolution implied by the supplied serialized length
	 */
	public static Resolution getResolutionFromSerializedLength(final int serializedLength)
		throws MiddlewareException
	{
		// The date part has a fixed length, so whatever remains of the serialized length belongs
		// to the time and determines its resolution.
		return Time.getResolutionFromSerializedLength(
				serializedLength - Date.getMaxSerializedLength());                  
	}	
	
	/* Returns the serialized body length for this field type, where the serialized
	* data is in the serializedBody buffer at offset, without performing any validation */
	public static int getSerializedBodyLength(final byte[] serializedBody, final int offset)
	{
		// The date body is taken to be its fixed maximum length, and the time body starts right
		// after it.
		return Date.getMaxSerializedBodyLength() + Time.getSerializedBodyLength(serializedBody,
			offset + Date.getMaxSerializedBodyLength()); 
	}
	/** Add a number of seconds to this object. */
	private void internalAddSeconds(final long seconds)
		throws MiddlewareException
	{
		if (!isInitialized())
		{
			throw new MiddlewareException(StatusCode.STATUS_CODE_NOT_INITIALIZED);
		}
	
		long newJulianDay = Date.convertGregorianToJulianDate(date.getYear(), date.getMonth(),
			date.getDay());
	
		// Division and % both truncate toward zero, so the remainder added below lies strictly
		// between minus one day and plus one day. Added to a seconds-in-day value in [0, day), the
		// sum falls in (-day, 2*day), so a single borrow or carry is always enough.
		newJulianDay += seconds / Time.Seconds.NUMBER_PER_DAY;
	
		long newSecondsInDay = time.getTotal(Resolution.RESOLUTION_SECOND) +
									seconds % Time.Seconds.NUMBER_PER_DAY;
	
		if (newSecondsInDay < 0)
		{
			--newJulianDay;
			newSecondsInDay += Time.Seconds.NUMBER_PER_DAY;
		}
		else if (newSecondsInDay >= Time.Seconds.NUMBER_PER_DAY)
		{
			++newJulianDay;
			newSecondsInDay -= Time.Seconds.NUMBER_PER_DAY;
		}
	
		Date date = new Date();
		date.set((int)newJulianDay);
		Time time = new Time();
	
		// Keeps the existing sub-second part and resolution, because whole seconds never change
		// the fraction. A second-resolution time has no sub-second part to carry.
		if (this.time.getResolution() == Resolution.RESOLUTION_SECOND)
		{
			time.set(newSecondsInDay, Resolution.RESOLUTION_SECOND);
		}
		else
		{
			time.set(newSecondsInDay, this.time.getSubSecond(), this.time.getResolution());
		}
	
		set(date, time);
	}
	/** Add a number of nanoseconds to this object. */
	private void internalAddNanoseconds(final long nanoSeconds)
		throws MiddlewareException
	{
		if (!isInitialized())
		{
			throw new MiddlewareException(StatusCode.STATUS_CODE_NOT_INITIALIZED);
		}
	
		long newJulianDay = Date.convertGregorianToJulianDate(date.getYear(), date.getMonth(),
			date.getDay());
	
		// Same truncate-then-correct scheme as internalAddSeconds, at nanosecond scale. The julian
		// day is cast to int when set below.
		newJulianDay += nanoSeconds / Time.Nanoseconds.NUMBER_PER_DAY;
	
		long newNanosecondsInDay = time.getTotal(Resolution.RESOLUTION_NANOSECOND) +
									nanoSeconds % Time.Nanoseconds.NUMBER_PER_DAY;
	
		if (newNanosecondsInDay < 0)
		{
			--newJulianDay;
			newNanosecondsInDay += Time.Nanoseconds.NUMBER_PER_DAY;
		}
		else if (newNanosecondsInDay >= Time.Nanoseconds.NUMBER_PER_DAY)
		{
			++newJulianDay;
			newNanosecondsInDay -= Time.Nanoseconds.NUMBER_PER_DAY;
		}
	
		Date date = new Date();
		date.set((int)newJulianDay);
		Time time = new Time();
	
		// The result is always at nanosecond resolution, whatever resolution the time had before.
		time.set(newNanosecondsInDay, Time.Nanoseconds.TRAITS.getResolution());
	
		set(date, time);
	}
	/* --------------------------------
	 * End Static utility functions
	 * -------------------------------- */

	/* --------------------------------
	 * Member variables
	 * -------------------------------- */
	private Date date;
	private Time time;
	/* --------------------------------
	 * End Member variables
	 * -------------------------------- */
}
