package com.ralnotro.middleware.fieldtypes.timecommon;

/*
* Units of whole seconds or larger (seconds, minutes, hours).
*/

public enum SuperSecondTraits
{
	/** NOTE: order is important as each needs to initialized from the previous to meet initialization chain restrictions*/
	SUPER_SECOND_TRAITS_SECONDS( 1 ),
	/**
	 * Minutes are derived from seconds (1 * 60 = 60) and hours from minutes (60 * 60 = 3,600), so
	 * moving a constant above the one it reads would break initialization.
	 */
	SUPER_SECOND_TRAITS_MINUTES( SUPER_SECOND_TRAITS_SECONDS.getSecondsPerUnit() * 60 ),
	SUPER_SECOND_TRAITS_HOURS( SUPER_SECOND_TRAITS_MINUTES.getSecondsPerUnit() * 60 );

	private SuperSecondTraits( int secondsPerUnit )
	{ 
		this.secondsPerUnit = secondsPerUnit;
	}

	/**The number of seconds in the specified unit (3600 is the number of seconds in Hours)*/
	private int secondsPerUnit;
	
    /**
     * Returns the number of seconds in the SuperSecondTrait
     * 
     * @return The number of seconds in one unit
     */
    public int getSecondsPerUnit()
    {
    	return secondsPerUnit;
    }

}
