/*
 * Wraps one long count of minutes that only the constructor sets, and ties the class to the shared
 * Traits.TRAITS_MINUTES constant.
 */
package com.ralnotro.middleware.fieldtypes.timecommon;

/*
* Holds a time value expressed in minutes.
*/

public class Minutes
{
    public Minutes( long value )
    {
        this.value = value;
    }

    public static final Traits TRAITS = Traits.TRAITS_MINUTES;

    private long value;

    /**
     * Getter for property value.
     * @return Value of property value.
     */
    public long getValue() {
        return value;
    }
}
