/*
 * Wraps one long count of seconds that only the constructor sets, and ties the class to the shared
 * Traits.TRAITS_SECONDS constant.
 */
package com.ralnotro.middleware.fieldtypes.timecommon;

/*
* Holds a time value expressed in seconds.
*/

public class Seconds
{
    public Seconds( long value )
    {
        this.value = value;
    }

    public static final Traits TRAITS = Traits.TRAITS_SECONDS;

    private long value;

    /**
     * Getter for property value.
     * @return Value of property value.
     */
    public long getValue() {
        return value;
    }
}
