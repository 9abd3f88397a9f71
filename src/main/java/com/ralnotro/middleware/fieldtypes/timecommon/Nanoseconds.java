package com.ralnotro.middleware.fieldtypes.timecommon;

/*
* Holds a time value expressed in nanoseconds.
*/

public class Nanoseconds
{
    public Nanoseconds( long value )
    {
    	this.value = value;
    }
    
    public static final Traits TRAITS = Traits.TRAITS_NANOSECONDS;
    /**
     * 1,000,000,000 per second gives 60,000,000,000 per minute and 3,600,000,000,000 per hour, far
     * beyond int range, so both stay long.
     */
    public static final long NUMBER_PER_MINUTE = TRAITS.getResolution().getNumberPerSecond() * 60;
    public static final long NUMBER_PER_HOUR = NUMBER_PER_MINUTE * 60;

    private long value;

    /**
     * Getter for property value.
     * @return Value of property value.
     */
    public long getValue() {
        return value;
    }
    
    /**
     * Setter for property value.
     * @param value New value of property value.
     */
    public void setValue(long value) {
        this.value = value;
    }
}
