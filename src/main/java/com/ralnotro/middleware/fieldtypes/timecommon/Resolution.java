package com.ralnotro.middleware.fieldtypes.timecommon;

import com.ralnotro.middleware.StatusCode;
import com.ralnotro.middleware.activbase.MiddlewareException;

/*
* Resolutions supported by time fields, from whole seconds down to nanoseconds.
*/

public enum Resolution
{
    /** Currently unknown resolution. */
	RESOLUTION_UNKNOWN(0, "unknown", 0L, null), 

	/** Resolution is seconds */
	RESOLUTION_SECOND(3, "second", 1L, null), 

	/** Resolution is milliseconds (1,000ths of a second) */
	RESOLUTION_MILLISECOND(4, "millisecond", RESOLUTION_SECOND.getNumberPerSecond() * 1000L, RESOLUTION_SECOND), 

	/** Resolution is microseconds (1,000,000ths of a second) */
	RESOLUTION_MICROSECOND(5, "microsecond", RESOLUTION_MILLISECOND.getNumberPerSecond() * 1000L, RESOLUTION_MILLISECOND), 

	/** Resolution is nanoseconds (1,000,000,000ths of a second) */
	RESOLUTION_NANOSECOND(7, "nanosecond", RESOLUTION_MICROSECOND.getNumberPerSecond() * 1000L, RESOLUTION_MICROSECOND);
	
	/**
	 * Each constant's numberPerSecond is built from the constant before it (1, 1,000, 1,000,000,
	 * 1,000,000,000), so the declaration order must stay seconds, milliseconds, microseconds,
	 * nanoseconds.
	 */
	private Resolution(int length, String name, long numberPerSecond, Resolution parent)
	{
		this.length = (short) length;
		this.name = name;
		this.numberPerSecond = numberPerSecond;
		this.parent = parent;
	}

	/** Number of bytes to serialize the time at the specified resolution*/
	private short length;

	/**Canonical name for the time resolution*/
	private String name;
	
	/** Number of integral units of this resolution in a whole second*/
	private long numberPerSecond;
	
	/**Resolution of a parent that can be fully converted to this resolution and back*/
	private Resolution parent;
	
	
  
    /**
     * Returns the number of bytes to serialize the time at the specified resolution
     * 
     * @return The number of bytes to serialize the time at the specified resolution
     */
    public short getLength() {
		return length;
	}

    /**
     * Returns the cannonical name for the time resolution
     * 
     * @return The cannonical name for the time resolution
     */
    public String getName() {
		return name;
	}

    /**
     * Returns the number of integral units of this resolution in a whole second
     * 
     * @return The number of integral units of this resolution in a whole second
     */
    public long getNumberPerSecond() {
		return numberPerSecond;
	}

    /**
     * Returns the resolution of a parent that can be fully converted to
     * this resolution and back
     * 
     * @return The resolution of a parent that can be fully converted to
     * this resolution and back; null if this resolution has no parent
     * @note an example of the Resolution that has no parent is RESOLUTION_SECOND;
     * an example of the Resolution that has parent is RESOLUTION_MILLISECOND,
     * which has parent RESOLUTION_SECOND
     */
    public Resolution getParent() {
		return parent;
	}

    /**
     * Converts the supplied value to the target resolution
     * 
     * @param value The value to convert
     * @param source The time resolution to convert from
     * @param target The time resolution to convert to
     * @throws MiddlewareException If either resolution is RESOLUTION_UNKNOWN.
     * @return The converted value
     */
    public static long convertResolution ( long value, Resolution source, Resolution target ) throws MiddlewareException
    {
    	// RESOLUTION_UNKNOWN has numberPerSecond 0, so it would otherwise be used as a divisor
    	// below.
    	if ( source == RESOLUTION_UNKNOWN || target == RESOLUTION_UNKNOWN )
    		throw new MiddlewareException( StatusCode.STATUS_CODE_INVALID_PARAMETER );

    	// All numberPerSecond values are powers of 1,000, so the ratio divides exactly: 5 seconds
    	// to milliseconds is 5 * (1,000 / 1) = 5,000.
    	if ( target.getNumberPerSecond() > source.getNumberPerSecond() )
    	{
    		// Time is being converted to a more precise resolution
    		return ( value * ( target.getNumberPerSecond() / source.getNumberPerSecond() ) );
    	}
    	else
    	{
    		// Time is being converted to a less precise resolution
    		return ( value / ( source.getNumberPerSecond() / target.getNumberPerSecond() ) );
    	}
    }

    /**
     * Retrieves a component of the total time for the specified supplied resolution.
     * <p>
     * For instance total milliseconds for a time could be 4532 milliseconds which
     * would be 4 seconds but the milli second component would be 532
     * 
     * @param value The total time
     * @param resolution The resolution to get the value for
     * @throws MiddlewareException If the resolution has no parent (e.g. RESOLUTION_SECOND).
     * @return The component total for the specified resolution
     */
    public static int getResolutionComponent(long value, Resolution resolution) throws MiddlewareException
    {
    	// RESOLUTION_SECOND and RESOLUTION_UNKNOWN have no parent.
    	if (resolution.getParent() == null)
    		throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_PARAMETER);

		// Remainder against the parent only: 4,532 ms % (1,000 / 1) gives 532, and 4,532,123 µs %
		// (1,000,000 / 1,000) gives 123. Negative input yields a negative remainder.
		return (int) (value % (resolution.getNumberPerSecond() / resolution.getParent().getNumberPerSecond()));
    }
    
	public static long getSubSecondComponent(long timeSpanInResolution, Resolution resolution) {
		
		// Remainder within a whole second: 4,532,123 µs gives 532,123. The resolution must not be
		// RESOLUTION_UNKNOWN, whose zero numberPerSecond makes the modulus throw
		// ArithmeticException.
		return ( timeSpanInResolution % resolution.getNumberPerSecond() );
	}

	public static Resolution resolutionFromSerializedLength(short length) throws MiddlewareException {
		// Length 0 matches RESOLUTION_UNKNOWN and lengths 3, 4, 5 and 7 match the known
		// resolutions; any other length throws NOT_FOUND.
		for ( Resolution r : values() )
		{
			if ( r.getLength() == length )
				return r;
		}
		
		throw new MiddlewareException( StatusCode.STATUS_CODE_NOT_FOUND );
	}
	
	/**
     * Returns the highest time resolution supported by the given protocol version
     * 
     * @param protocolVersion protocol version
     * @throws MiddlewareException If the protocol version is not supported
     * @return The highest time resolution supported by the given protocol version
     */
	public static Resolution getHighestTimeResolutionFromPotocolVersion(short protocolVersion) throws MiddlewareException {
		// Versions 6 to 13 map to milliseconds and 14 to nanoseconds; microseconds is never
		// returned as the highest resolution.
		if (protocolVersion <= 5)
			return RESOLUTION_SECOND;
		else if (protocolVersion <= 13)
			return RESOLUTION_MILLISECOND;
		else if (protocolVersion <= 14)
			return RESOLUTION_NANOSECOND;
		else 
			throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_VERSION);
	}
	
    /**
     * Returns whether the supplied value is a valid serialized body length of time
     * 
     * @return True if the supplied value is a valid serialized body length of time
     */
    public static boolean isValidSerializedBodyLength(int serializedBodyLength) {
		for ( Resolution r : values() )
		{
			if ( r.getLength() == serializedBodyLength )
				return ( r != RESOLUTION_UNKNOWN );
		}

		return false;
	}

}
