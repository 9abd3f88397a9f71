/*
 * Holds a calendar date limited to years 1 to 9999, a real month, and a day that exists in that
 * month. Every path that changes the value goes through set(year, month, day): the constructors,
 * day arithmetic, assign, deserialize and fromString. The range and leap-year rules therefore live
 * in one place, and a refused date leaves the old value untouched. Day arithmetic converts to a
 * day count, shifts it and converts back through set(int). The binary form is a fixed 4 bytes with
 * no length prefix, and the text form is fixed-width yyyy-mm-dd.
 */
package com.ralnotro.middleware.fieldtypes;

import com.ralnotro.middleware.StatusCode;
import com.ralnotro.middleware.activbase.MessageBuilder;
import com.ralnotro.middleware.activbase.MessageHandler;
import com.ralnotro.middleware.activbase.MessageValidator;
import com.ralnotro.middleware.activbase.MiddlewareException;

import java.time.LocalDate;
import java.time.YearMonth;
import java.util.Calendar;

/**
 * Gregorian date from year 1 to 9999. Serialized in 4 bytes: the year in 2 bytes little endian,
 * then the month and the day in a byte each.
 *
 * <p>
 * A julian date here is a day number counted from 1970-01-01, day 0, on the proleptic Gregorian
 * calendar; earlier days are negative.
 */
public class Date extends BaseFieldType implements Comparable<Date> {
    public static final short FIELD_TYPE = FieldTypeConsts.FIELD_TYPE_DATE;

    private static final int MIN_YEAR = 1;
    private static final int MAX_YEAR = 9999;
    private static final int SERIALIZED_BODY_LENGTH = 4;

    private int year;
    private int month;
    private int day;

    /**
     * A number of days to add to or subtract from a date.
     */
    public static class Days {
        /**
         * May be negative; add with a negative count moves the date back.
         */
        private final int value;

        /**
         * Constructor
         * @param value number of days
         */
        public Days(int value) {
            this.value = value;
        }

        /**
         * @return number of days
         */
        public int getValue() {
            return value;
        }
    }

    /**
     * Date default constructor; the date is not initialized.
     */
    public Date() {
    }

    /**
     * Initializes the date from the year, month and day of a calendar.
     *
     * @param c Calendar to take the date from
     * @throws MiddlewareException STATUS_CODE_INVALID_PARAMETER for a year out of range
     */
    public Date(Calendar c) throws MiddlewareException {
        set(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * Initializes the date.
     *
     * @param year Year, 1 to 9999
     * @param month Month, 1 to 12
     * @param day Day of the month, from 1
     * @throws MiddlewareException STATUS_CODE_INVALID_PARAMETER for no such date
     */
    public Date(int year, int month, int day) throws MiddlewareException {
        set(year, month, day);
    }

    @Override
    public short getType() {
        return Date.FIELD_TYPE;
    }

    /**
     * Sets the date.
     *
     * @param year Year, 1 to 9999
     * @param month Month, 1 to 12
     * @param day Day of the month, from 1
     * @throws MiddlewareException STATUS_CODE_INVALID_PARAMETER for no such date
     */
    public void set(int year, int month, int day) throws MiddlewareException {
        // Year and month are checked before YearMonth.of is reached, so it never sees a month
        // outside 1 to 12. lengthOfMonth then applies leap years, so 2024-02-29 is accepted and
        // 2023-02-29 refused.
        if (year < MIN_YEAR || year > MAX_YEAR || month < 1 || month > 12 || day < 1 || day > YearMonth.of(year, month).lengthOfMonth()) {
            throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_PARAMETER);
        }
        this.year = year;
        this.month = month;
        this.day = day;
        // Only marked set once all three fields hold a checked date.
        isInitialized = true;
    }

    /**
     * Sets the date from a julian date.
     *
     * @param julianDate Days since 1970-01-01
     * @throws MiddlewareException STATUS_CODE_INVALID_PARAMETER for a year out of range
     */
    public void set(int julianDate) throws MiddlewareException {
        // LocalDate covers every int day count, so an out-of-range result reaches set and fails
        // there on its year. For example, 0 gives 1970-01-01, -719162 gives 0001-01-01 and 2932896
        // gives 9999-12-31.
        LocalDate date = LocalDate.ofEpochDay(julianDate);
        set(date.getYear(), date.getMonthValue(), date.getDayOfMonth());
    }

    /**
     * @return the year, 0 when not initialized
     */
    public int getYear() {
        return year;
    }

    /**
     * @return the month, 1 to 12; 0 when not initialized
     */
    public int getMonth() {
        return month;
    }

    /**
     * @return the day of the month; 0 when not initialized
     */
    public int getDay() {
        return day;
    }

    /**
     * Returns the julian date of a Gregorian date.
     *
     * @param year Year
     * @param month Month, 1 to 12
     * @param day Day of the month
     * @return Days since 1970-01-01
     */
    public static int convertGregorianToJulianDate(int year, int month, int day) {
        // LocalDate.of throws DateTimeException for a day that does not exist, not a
        // MiddlewareException. For years 1 to 9999 the day count lies between -719162 and 2932896,
        // so the int cast holds.
        return (int)LocalDate.of(year, month, day).toEpochDay();
    }

    /**
     * Moves the date forward by a number of days.
     *
     * @param days Days to add
     * @throws MiddlewareException STATUS_CODE_NOT_INITIALIZED, or STATUS_CODE_INVALID_PARAMETER
     *         for a result out of range
     */
    public void add(Days days) throws MiddlewareException {
        // Checked first so an unset date is reported as not initialized instead of being
        // converted; 2024-02-28 plus 2 days gives 2024-03-01, the leap day counted.
        checkInitialized();
        set(convertGregorianToJulianDate(year, month, day) + days.getValue());
    }

    /**
     * Moves the date back by a number of days.
     *
     * @param days Days to subtract
     * @throws MiddlewareException STATUS_CODE_NOT_INITIALIZED, or STATUS_CODE_INVALID_PARAMETER
     *         for a result out of range
     */
    public void subtract(Days days) throws MiddlewareException {
        // A result before 0001-01-01, such as one day back from it, gives year 0 and set refuses
        // it with STATUS_CODE_INVALID_PARAMETER.
        checkInitialized();
        set(convertGregorianToJulianDate(year, month, day) - days.getValue());
    }

    @Override
    public void assign(IFieldType fieldType) throws MiddlewareException {
        // Assigning a date to itself returns at once.
        if (fieldType == this) {
            return;
        }
        checkAssignable(fieldType);
        Date assignFrom = (Date)fieldType;
        // An unset source resets this date instead of copying fields that hold no date.
        if (assignFrom.isInitialized) {
            set(assignFrom.year, assignFrom.month, assignFrom.day);
        }
        else {
            reset();
        }
    }

    /**
     * Validates a serialized date and advances the validator past it.
     */
    static void validateSerializedLengthAndBody(MessageValidator messageValidator, long maxSerializedBodyLength) throws MiddlewareException {
        // A throwaway Date does the reading, so the bytes are checked and passed over without any
        // value being kept.
        new Date().deserialize(messageValidator, maxSerializedBodyLength);
    }

    @Override
    public void serialize(MessageBuilder messageBuilder, long maxSerializedBodyLength) throws MiddlewareException {
        checkInitialized();
        // The body is always 4 bytes, so any limit below 4 refuses the date.
        checkBodyLength(SERIALIZED_BODY_LENGTH, maxSerializedBodyLength);
        // The year fits the unsigned 16-bit field because set keeps it at or below 9999.
        messageBuilder.appendUShort((char)year, MessageHandler.Endian.ENDIAN_LITTLE);
        messageBuilder.appendUByte((short)month);
        messageBuilder.appendUByte((short)day);
    }

    @Override
    public void deserialize(MessageValidator messageValidator, long maxSerializedBodyLength) throws MiddlewareException {
        checkBodyLength(SERIALIZED_BODY_LENGTH, maxSerializedBodyLength);
        // The 4 bytes are read first and only checked in set afterwards, so well-formed bytes for
        // month 13 or 30 February are refused there with STATUS_CODE_INVALID_PARAMETER.
        int year = messageValidator.validateUnsignedBinaryIntegralShort(MessageHandler.Endian.ENDIAN_LITTLE);
        int month = messageValidator.validateUnsignedBinaryIntegralByte();
        int day = messageValidator.validateUnsignedBinaryIntegralByte();
        set(year, month, day);
    }

    /**
     * @return the serialized body length of every date
     */
    public static int getMaxSerializedBodyLength() {
        return SERIALIZED_BODY_LENGTH;
    }

    /**
     * @return the serialized length of every date
     */
    public static int getMaxSerializedLength() {
        // No length prefix is written, so the full serialized length equals the body length.
        return SERIALIZED_BODY_LENGTH;
    }

    @Override
    public long getSerializedLength() {
        // 0 for an unset date, for which serialize throws instead of writing.
        return isInitialized() ? SERIALIZED_BODY_LENGTH : 0;
    }

    /**
     * @return the date as yyyy-mm-dd
     */
    @Override
    public String toString() {
        // Zero-padded, so 0001-03-05 keeps its width and the order of the text matches the order
        // of the dates.
        return isInitialized() ? String.format("%04d-%02d-%02d", year, month, day) : NOT_INITIALIZED_STRING; //$NON-NLS-1$
    }

    @Override
    public void fromString(MessageValidator messageValidator) throws MiddlewareException {
        // Fixed widths mean 2024-3-5 is refused while 2024-03-05 is read.
        int year = (int)messageValidator.validateUnsignedAsciiIntegralInt(4, MIN_YEAR, MAX_YEAR, null);
        messageValidator.validateBytes(1, '-', '-');
        int month = messageValidator.validateUnsignedAsciiIntegralShort(2, 1, 12, null);
        messageValidator.validateBytes(1, '-', '-');
        // Only bounded by 31 here; set then refuses days the month lacks, such as 2023-04-31.
        int day = messageValidator.validateUnsignedAsciiIntegralShort(2, 1, 31, null);
        // Text after the day, as in 2024-03-05T, fails with STATUS_CODE_INVALID_LENGTH.
        if (!messageValidator.isEndOfMessage()) {
            throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_LENGTH);
        }
        set(year, month, day);
    }

    @Override
    public String getFromStringFormat() {
        return "yyyy-mm-dd"; //$NON-NLS-1$
    }

    @Override
    public int compareTo(Date rhs) {
        // An unset date sorts before any set date, and two unset dates compare equal.
        if (!isInitialized()) {
            return rhs.isInitialized() ? -1 : 0;
        }
        if (!rhs.isInitialized()) {
            return 1;
        }
        // Year, then month, then day, so 2023-12-31 sorts before 2024-01-01.
        int result = Integer.compare(year, rhs.year);
        if (0 == result) {
            result = Integer.compare(month, rhs.month);
        }
        return 0 == result ? Integer.compare(day, rhs.day) : result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || o.getClass() != this.getClass())
            return false;
        // Goes through compareTo, so two unset dates are equal.
        return compareTo((Date)o) == 0;
    }

    @Override
    public int hashCode() {
        // Packs the date as yyyymmdd, so 2024-03-05 gives 20240305. Month and day are below 100,
        // so distinct dates never share a hash.
        return isInitialized() ? (year * 100 + month) * 100 + day : 0;
    }
}
