/*
 * Wraps a mutable long count of microseconds and exposes unit counts per minute and per hour
 * derived from the microsecond traits.
 */
package com.ralnotro.middleware.fieldtypes.timecommon;

/*
* Holds a time value expressed in microseconds.
*/

public class Microseconds
{
	public Microseconds(long value) {
		this.value = value;
	}

    public static final Traits TRAITS = Traits.TRAITS_MICROSECONDS;
    /**
     * The resolution gives 1,000,000 per second, so a minute is 60,000,000 and an hour
     * 3,600,000,000.
     */
    public static final long NUMBER_PER_MINUTE = TRAITS.getResolution().getNumberPerSecond() * 60;
    public static final long NUMBER_PER_HOUR = NUMBER_PER_MINUTE * 60;
    
    private long value;
	public long getValue() {
		return value;
	}
	public void setValue(long value) {
		this.value = value;
	}
}
