/*
 * Wraps one long count of hours that only the constructor sets, and ties the class to the shared
 * Traits.TRAITS_HOURS constant.
 */
package com.ralnotro.middleware.fieldtypes.timecommon;

/*
* Holds a time value expressed in hours.
*/

public class Hours
{
    public Hours( long value )
    {
        this.value = value;
    }

    public static final Traits TRAITS = Traits.TRAITS_HOURS;

    private long value;

    /**
     * Getter for property value.
     * @return Value of property value.
     */
    public long getValue() {
        return value;
    }
}
