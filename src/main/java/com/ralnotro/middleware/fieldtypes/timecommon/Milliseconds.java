package com.ralnotro.middleware.fieldtypes.timecommon;

/*
* Holds a time value expressed in milliseconds.
*/

public class Milliseconds
{
    public Milliseconds( long value )
    {
        this.value = value;
    }
    
    public static final Traits TRAITS = Traits.TRAITS_MILLISECONDS;
    /**
     * 1,000 per second gives 60,000 per minute and 3,600,000 per hour, both within int range, so
     * the narrowing cast loses nothing here.
     */
    public static final int NUMBER_PER_MINUTE = ( int )( TRAITS.getResolution().getNumberPerSecond() * 60 );
    public static final int NUMBER_PER_HOUR = NUMBER_PER_MINUTE * 60;
    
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
