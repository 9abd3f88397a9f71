/*
 * Tests Time, Date and DateTime. Times at each sub-second resolution must round-trip through the
 * binary form, through TimeHelper's six-byte form and through text. Other cases cover range checks
 * and calendar arithmetic across midnight, month ends and a leap year. Time-zone conversion,
 * ordering, seconds counted from 1970 and day-of-month checks are covered too. The helpers
 * validator and text wrap a builder's output or a string's bytes for reading.
 */
package com.ralnotro.middleware.fieldtypes;

import com.ralnotro.middleware.StatusCode;
import com.ralnotro.middleware.activbase.MessageBuilder;
import com.ralnotro.middleware.activbase.MessageValidator;
import com.ralnotro.middleware.activbase.MiddlewareException;
import com.ralnotro.middleware.fieldtypes.timecommon.Resolution;
import com.ralnotro.middleware.fieldtypes.timecommon.TimeHelper;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class TimeDateTimeTest {

    static MessageValidator validator(MessageBuilder builder) {
        // The validator spans exactly what the builder wrote, starting at offset 0.
        return new MessageValidator(builder.getMessage(), builder.getLength());
    }

    static MessageValidator text(String s) {
        byte[] bytes = s.getBytes();
        return new MessageValidator(bytes, bytes.length);
    }

    @Test
    void timeAtEachResolutionIsReadBackFromBinaryAndText() throws MiddlewareException {
        // The four times cover second, millisecond, microsecond and nanosecond resolution; the
        // last is the largest time of day at nanosecond resolution.
        Time[] times = {new Time(12, 34, 56), new Time(12, 34, 56, 789),
            new Time(12, 34, 56, 789123, Resolution.RESOLUTION_MICROSECOND),
            new Time(23, 59, 59, 999999999, Resolution.RESOLUTION_NANOSECOND)};
        for (Time time : times) {
            MessageBuilder builder = new MessageBuilder();
            time.serializeLengthAndBody(builder);
            // The body length depends only on the resolution, and the builder holds nothing else.
            assertEquals(time.getResolution().getLength(), builder.getLength());
            Time read = new Time();
            read.deserializeLengthAndBody(validator(builder));
            assertEquals(time, read);
            // The resolution is checked separately from equals, so it must also come back.
            assertEquals(time.getResolution(), read.getResolution());

            // reset lets the same builder hold the six-byte form.
            builder.reset();
            TimeHelper.serializedSixByteFormat(time, builder);
            // The six-byte form is always six bytes whatever the resolution, yet it must still
            // read back equal, even at nanosecond resolution.
            assertEquals(6, builder.getLength());
            assertEquals(time, TimeHelper.deserializeSixByteFormat(validator(builder)));

            Time parsed = new Time();
            parsed.fromString(text(time.toString()));
            // toString must keep enough sub-second digits for fromString to restore an equal time.
            assertEquals(time, parsed, time.toString());
        }
    }

    @Test
    void timeRejectsAWholeDayAndAWholeSecond() throws MiddlewareException {
        // 86,400 seconds is a whole day, one past the last valid second, so it fails with
        // INVALID_PARAMETER.
        MiddlewareException e = assertThrows(MiddlewareException.class, () -> new Time(86_400, Resolution.RESOLUTION_SECOND));
        assertEquals(StatusCode.STATUS_CODE_INVALID_PARAMETER, e.getStatusCode());
        Time time = new Time(10, 0, 0, 500);
        // 1000 ms is a whole second and is refused; the time then still holds 500 ms, so a failed
        // setter leaves the value unchanged.
        assertThrows(MiddlewareException.class, () -> time.setSubSecond(1000, Resolution.RESOLUTION_MILLISECOND));
        assertEquals(new Time(10, 0, 0, 500), time);
    }

    @Test
    void dateTimeArithmeticCrossesMidnightAndMonthEnds() throws MiddlewareException {
        // Trace: 23:59:30 plus 45 s carries past midnight and 31 January into 00:00:15 on 1
        // February. One minute back returns to 31 January. 29 days on reaches the leap day 29
        // February. One hour more crosses into 1 March, and two hours back returns to 29 February
        // 22:59. 366 days back lands on 28 February 2023.
        DateTime dateTime = new DateTime(2024, 1, 31, 23, 59, 30);
        dateTime.add(new Time.Seconds(45));
        assertEquals("2024-02-01 00:00:15", dateTime.toString());
        dateTime.subtract(new Time.Minutes(1));
        assertEquals("2024-01-31 23:59:15", dateTime.toString());
        dateTime.add(new Date.Days(29));
        assertEquals("2024-02-29 23:59:15", dateTime.toString());
        dateTime.add(new Time.Hours(1));
        assertEquals("2024-03-01 00:59:15", dateTime.toString());
        dateTime.subtract(new Time.Hours(2));
        assertEquals("2024-02-29 22:59:15", dateTime.toString());
        dateTime.subtract(new Date.Days(366));
        assertEquals("2023-02-28 22:59:15", dateTime.toString());
    }

    @Test
    void dateTimeChangesTimeZone() throws MiddlewareException {
        DateTime dateTime = new DateTime(2024, 3, 1, 3, 30, 0);
        // changeTimeZone takes the source and target zone IDs and shifts the value in place. New
        // York is five hours behind UTC here, so 03:30 becomes 22:30 the day before. Tokyo is
        // fourteen hours ahead of New York, giving 12:30 on 1 March.
        dateTime.changeTimeZone("UTC", "America/New_York");
        assertEquals("2024-02-29 22:30:00", dateTime.toString());
        dateTime.changeTimeZone("America/New_York", "Asia/Tokyo");
        assertEquals("2024-03-01 12:30:00", dateTime.toString());
    }

    @Test
    void dateTimeIsReadBackAndCompared() throws MiddlewareException {
        // The seventh argument is milliseconds, printed below as ".250".
        DateTime dateTime = new DateTime(1999, 12, 31, 23, 59, 59, 250);
        MessageBuilder builder = new MessageBuilder();
        dateTime.serializeLengthAndBody(builder);
        DateTime read = new DateTime();
        read.deserializeLengthAndBody(validator(builder));
        assertEquals(dateTime, read);
        // getSerializedLength must equal the bytes actually written.
        assertEquals(dateTime.getSerializedLength(), builder.getLength());
        // One body has a 5 ms part and one has none, so getSerializedBodyLength has to find the
        // body length from the bytes for both forms.
        for (DateTime body : new DateTime[] {new DateTime(1999, 12, 31, 23, 59, 58, 5), new DateTime(2024, 6, 1, 10, 0, 0)}) {
            builder.reset();
            // Three padding bytes make the body start at offset 3, which getSerializedBodyLength
            // is given.
            builder.appendBytes(new byte[3], 0, 3);
            body.serialize(builder, body.getSerializedLength());
            assertEquals(builder.getLength() - 3, DateTime.getSerializedBodyLength(builder.getMessage(), 3));
        }

        DateTime parsed = new DateTime();
        parsed.fromString(text("1999-12-31 23:59:59.250"));
        // Text with ".250" compares equal to the constructed 250 ms value.
        assertEquals(0, dateTime.compareTo(parsed));
        DateTime later = new DateTime(2000, 1, 1, 0, 0, 0);
        assertTrue(dateTime.compareTo(later) < 0);
        assertTrue(later.compareTo(dateTime) > 0);
        // The same second without milliseconds sorts before the one with 250 ms.
        assertTrue(new DateTime(1999, 12, 31, 23, 59, 59).compareTo(dateTime) < 0);
        // An unset DateTime sorts before any set value.
        assertTrue(new DateTime().compareTo(dateTime) < 0);
    }

    @Test
    void julianSecondsCountFrom1970() throws MiddlewareException {
        // get counts seconds from 1970-01-01 00:00:00: one day, 86,400 s, plus one second gives
        // 86,401.
        assertEquals(86_401L, new DateTime(1970, 1, 2, 0, 0, 1).get());
        DateTime before = new DateTime();
        // A negative count goes before 1970: -1 prints as the last second of 1969.
        before.set(-1L, 0);
        assertEquals("1969-12-31 23:59:59", before.toString());
    }

    @Test
    void dateRejectsDaysNotInTheMonth() throws MiddlewareException {
        new Date(2024, 2, 29);
        // 2023 is not a leap year, April has 30 days, month 13 does not exist and year 0 is
        // refused; each fails with INVALID_PARAMETER.
        for (int[] ymd : new int[][] {{2023, 2, 29}, {2024, 4, 31}, {2024, 13, 1}, {0, 1, 1}}) {
            MiddlewareException e = assertThrows(MiddlewareException.class, () -> new Date(ymd[0], ymd[1], ymd[2]));
            assertEquals(StatusCode.STATUS_CODE_INVALID_PARAMETER, e.getStatusCode());
        }
        Date date = new Date();
        // Parsing refuses an invalid day and also trailing characters after a valid date. After
        // both failures the date is still unset.
        assertThrows(MiddlewareException.class, () -> date.fromString(text("2023-02-29")));
        assertThrows(MiddlewareException.class, () -> date.fromString(text("2023-02-28x")));
        assertFalse(date.isInitialized());
    }
}
