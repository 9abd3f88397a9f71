package com.ralnotro.middleware.fieldtypes.timecommon;

/*
* Traits of a time at a specified resolution: the resolution, the number of
* units in a whole day and, for whole-second units, the super second traits.
*/
public enum Traits
{
	/**The "traits" for storing information about the "traits" of a time at a specified resolution*/
	// NOTE: order is important and dynamic initialization chaining must be followed
	// Set defaults first so we can use them in dependent initializations
	TRAITS_HOURS( Resolution.RESOLUTION_SECOND, 24, SuperSecondTraits.SUPER_SECOND_TRAITS_HOURS ),
	/**
	 * Each day count chains from the constant above it: 24 hours, 24 * 60 = 1,440 minutes, and
	 * 1,440 * 60 = 86,400 seconds, so these constants must keep their order.
	 */
	TRAITS_MINUTES( Resolution.RESOLUTION_SECOND, TRAITS_HOURS.getNumberPerDay() * 60, SuperSecondTraits.SUPER_SECOND_TRAITS_MINUTES ),
	TRAITS_SECONDS( Resolution.RESOLUTION_SECOND, TRAITS_MINUTES.getNumberPerDay() * 60, SuperSecondTraits.SUPER_SECOND_TRAITS_SECONDS ),
	/**
	 * 86,400 seconds * 1,000 gives 86,400,000 milliseconds per day, and nanoseconds reach
	 * 86,400,000,000,000, so numberPerDay is a long.
	 */
	TRAITS_MILLISECONDS( Resolution.RESOLUTION_MILLISECOND, 
			TRAITS_SECONDS.getNumberPerDay() * Resolution.RESOLUTION_MILLISECOND.getNumberPerSecond(), 
			null /*super seconds traits are for whole seconds only*/ ),
	TRAITS_MICROSECONDS( Resolution.RESOLUTION_MICROSECOND, 
			TRAITS_SECONDS.getNumberPerDay() * Resolution.RESOLUTION_MICROSECOND.getNumberPerSecond(), 
			null /*super seconds traits are for whole seconds only*/ ),
	TRAITS_NANOSECONDS( Resolution.RESOLUTION_NANOSECOND, 
			TRAITS_SECONDS.getNumberPerDay() * Resolution.RESOLUTION_NANOSECOND.getNumberPerSecond(), 
			null /*super seconds traits are for whole seconds only*/ );

	private Traits( Resolution resolution, long numberPerDay, SuperSecondTraits superSecondTraits )
	{
		this.resolution = resolution;
		this.numberPerDay = numberPerDay;
		this.superSecondTraits = superSecondTraits;
	}

	/** Resolution of the scaled time value*/
	private Resolution resolution;

	/**Number of scaled values in a whole day*/
	private long numberPerDay;
	
	private SuperSecondTraits superSecondTraits;

	
    /**
     * Returns the resolution of the scaled time value
     * 
     * @return The resolution of the scaled time value
     */
    public Resolution getResolution()
    {
    	return resolution;
    }

    /**
     * Returns the number of scaled values in a whole day
     * 
     * @return The number of scaled values in a whole day
     */
    public long getNumberPerDay()
    {
    	return numberPerDay;
    }

    public SuperSecondTraits getSuperSecondTraits()
    {
    	// Only the hour, minute and second traits carry super second traits. With assertions
    	// disabled, the other traits return null.
    	assert superSecondTraits != null;
    	return superSecondTraits;
    }

    public static Traits getTraitsFromSuperSecondTraits(SuperSecondTraits superSecondTraits)
    {
        for ( Traits t : values() )
        {
                // Hours, minutes and seconds come first, so any non-null argument matches before a
                // traits constant without super second traits is reached.
                if ( t.getSuperSecondTraits() == superSecondTraits ) {
                	return t;
                }
        }
        
        return null;

    }
    
    /*
     * Looks up the traits for a resolution; whole seconds map to TRAITS_SECONDS
     */
    public static Traits getTraitsFromResolution( Resolution resolution )
    {
		// Hours, minutes and seconds all use RESOLUTION_SECOND, so without this check the loop
		// would return TRAITS_HOURS as the first match.
		if ( resolution == Resolution.RESOLUTION_SECOND )
			return TRAITS_SECONDS;

        for ( Traits t : values() )
        {
                if ( t.getResolution() == resolution ) {
                	return t;
                }
        }
        
        // Reached only for RESOLUTION_UNKNOWN or null, since no traits use those.
        return null;
    }
}
