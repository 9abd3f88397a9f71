/*
 * Tests the scalar, string, array, blob and date field types by writing each to a MessageBuilder
 * and reading it back through a MessageValidator, and by parsing text and printing it again. The
 * helpers roundTrip, parse and assertFails are shared by every test. roundTrip puts one marker
 * byte before the field, so the reader has to start past it. It also checks that
 * getSerializedLength matches the bytes actually written. The last test covers explicit widths,
 * unset values and assigning between types.
 */
package com.ralnotro.middleware.fieldtypes;

import com.ralnotro.middleware.StatusCode;
import com.ralnotro.middleware.activbase.MessageBuilder;
import com.ralnotro.middleware.activbase.MessageValidator;
import com.ralnotro.middleware.activbase.MiddlewareException;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.function.Supplier;

import static org.junit.jupiter.api.Assertions.*;

class FieldTypesTest {

    /** Writes the field and reads it into a new one, as the generic message helpers do. */
    static <T extends BaseFieldType> T roundTrip(T field, Supplier<T> create) throws MiddlewareException {
        MessageBuilder builder = new MessageBuilder();
        // The marker byte makes the field start at offset 1 rather than 0, so every length taken
        // from the builder below subtracts one.
        builder.appendUByte((short) 0xee);
        field.serializeLengthAndBody(builder);
        // getSerializedLength has to predict exactly what serializeLengthAndBody appended, which
        // is the total minus the marker byte; the class name labels a failure.
        assertEquals(field.getSerializedLength(), builder.getLength() - 1, field.getClass().getSimpleName());
        // The validator covers only the field's bytes after the marker, so isEndOfMessage below
        // shows that reading used every one of them and no more.
        MessageValidator validator = new MessageValidator(builder.getMessage(), builder.getLength() - 1, 0, 1);
        T read = create.get();
        read.deserializeLengthAndBody(validator);
        assertTrue(validator.isEndOfMessage());
        // The read copy is returned so callers can also check its getters, not only equals.
        assertEquals(field, read);
        return read;
    }

    /**
     * Feeds the text as bytes to fromString, then requires toString to give back the identical
     * text, so only the canonical text form of a value can be used as input.
     */
    static <T extends BaseFieldType> T parse(String s, Supplier<T> create) throws MiddlewareException {
        byte[] bytes = s.getBytes();
        T field = create.get();
        field.fromString(new MessageValidator(bytes, bytes.length));
        assertEquals(s, field.toString());
        return field;
    }

    static void assertFails(StatusCode expected, org.junit.jupiter.api.function.Executable executable) {
        // Passes only if a MiddlewareException is thrown and its status code is exactly the
        // expected one.
        assertEquals(expected, assertThrows(MiddlewareException.class, executable).getStatusCode());
    }

    @Test
    void integersKeepSignAndSizeThroughTheWire() throws MiddlewareException {
        // Each index pairs a value with its expected length: 2, 3, 5, 9 as the value needs 1, 2,
        // 4, 8 bytes. 255 fits one byte but 256 does not; -1 read unsigned fills all eight.
        // Signed, -128 fits one byte but 128 does not.
        long[] sizes = {2, 3, 5, 9};
        long[] unsigned = {255, 256, 0xffffffffL, -1L};
        long[] signed = {-128, 128, Integer.MIN_VALUE, Long.MIN_VALUE};
        for (int i = 0; i < sizes.length; i++) {
            UInt u = new UInt();
            u.set(unsigned[i]);
            assertEquals(unsigned[i], roundTrip(u, UInt::new).getValue());
            assertEquals(sizes[i], u.getSerializedLength());
            SInt s = new SInt();
            s.set(signed[i]);
            assertEquals(signed[i], roundTrip(s, SInt::new).getValue());
            assertEquals(sizes[i], s.getSerializedLength());
        }
        // An unsigned value is held in a long, so the largest 64-bit unsigned text comes back as
        // -1L and prints unsigned again.
        assertEquals(-1L, parse("18446744073709551615", UInt::new).getValue());
        assertEquals(-5L, parse("-5", SInt::new).getValue());
        // A minus sign is refused for UInt as a format error rather than wrapped.
        assertFails(StatusCode.STATUS_CODE_INVALID_FORMAT, () -> parse("-5", UInt::new));
    }

    @Test
    void rationalsKeepScaleAndTick() throws MiddlewareException {
        Rational rational = new Rational();
        // The numerator -12345 with two decimal places prints as -123.45.
        rational.set(-12345, 2);
        roundTrip(rational, Rational::new);
        assertEquals("-123.45", rational.toString());
        // Trailing zeros are kept: "0.1000" holds numerator 1000 and must print as "0.1000" again.
        assertEquals(1000, parse("0.1000", Rational::new).getNumerator());

        TRational tick = new TRational();
        tick.set(70000, 4, TRational.Tick.TICK_DOWN);
        assertEquals(TRational.Tick.TICK_DOWN, roundTrip(tick, TRational::new).getTick());
        // In text the tick is a trailing "+"; with no suffix it is TICK_NONE.
        assertEquals(TRational.Tick.TICK_UP, parse("-7.5+", TRational::new).getTick());
        assertEquals(TRational.Tick.TICK_NONE, parse("7", TRational::new).getTick());
        assertFails(StatusCode.STATUS_CODE_INVALID_FORMAT, () -> parse("1.2.3", Rational::new));
    }

    @Test
    void stringsAndArraysKeepTheirBytes() throws MiddlewareException {
        BinaryString binary = new BinaryString();
        // The bytes include zero, 0xff and a newline, so nothing is treated as a terminator or as
        // text.
        binary.set(new byte[] {0, (byte) 0xff, 10, 'a'}, 0, 4);
        assertArrayEquals(new byte[] {0, (byte) 0xff, 10, 'a'}, roundTrip(binary, BinaryString::new).get());

        TextString text = new TextString();
        // Non-ASCII characters must come back unchanged.
        text.set("Grüße €");
        assertEquals("Grüße €", roundTrip(text, TextString::new).toString());
        // An empty string is a set value and round-trips, unlike an unset TextString, which cannot
        // be written.
        TextString empty = new TextString();
        empty.set("");
        roundTrip(empty, TextString::new);

        TextArray array = new TextArray();
        TextString second = new TextString();
        second.set("zwei");
        array.set(List.of(text, empty, second));
        // The text form joins elements with commas, so the empty element shows as two commas in a
        // row; "a,,b" likewise parses to three elements.
        assertEquals("Grüße €,,zwei", roundTrip(array, TextArray::new).toString());
        assertEquals(3, parse("a,,b", TextArray::new).get().size());

        BinaryArray binaries = new BinaryArray();
        binaries.set(List.of(binary, binary));
        BinaryArray copy = new BinaryArray();
        // assign copies a whole array, and equals then compares the copies element by element.
        copy.assign(roundTrip(binaries, BinaryArray::new));
        assertEquals(binaries, copy);
        // Empty text parses to an array with no elements, not to one empty element.
        assertTrue(parse("", BinaryArray::new).get().isEmpty());
    }

    @Test
    void crcBlobRejectsAlteredBytes() throws MiddlewareException {
        byte[] data = new byte[1000];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) (i % 10);
        }
        // 1000 bytes of the repeating pattern 0 to 9 give a body long enough to corrupt in the
        // middle.
        CrcBlob blob = new CrcBlob(data, data.length);
        int[] length = new int[1];
        // get(length) returns a buffer and writes the data length into length[0]; only that many
        // bytes are compared.
        assertArrayEquals(data, java.util.Arrays.copyOf(roundTrip(blob, CrcBlob::new).get(length), length[0]));

        MessageBuilder builder = new MessageBuilder();
        blob.serializeLengthAndBody(builder);
        // One flipped bit at offset 10 must fail the check with INVALID_FORMAT and leave the
        // target field unset.
        builder.getMessage()[10] ^= 1;
        CrcBlob read = new CrcBlob();
        assertFails(StatusCode.STATUS_CODE_INVALID_FORMAT, () -> read.deserializeLengthAndBody(new MessageValidator(builder.getMessage(), builder.getLength())));
        assertFalse(read.isInitialized());
    }

    @Test
    void dateIsReadBackFromBinaryAndText() throws MiddlewareException {
        // 29 February 2024 is a leap day and must survive the binary form.
        roundTrip(new Date(2024, 2, 29), Date::new);
        // Year 1 is written with four digits, and the parsed date must equal the constructed one.
        assertEquals(new Date(1, 1, 1), parse("0001-01-01", Date::new));
    }

    @Test
    void limitsStateAndTypeAreEnforced() throws MiddlewareException {
        UInt big = new UInt();
        // 2^40 needs more than four bytes.
        big.set(1L << 40);
        MessageBuilder builder = new MessageBuilder();
        // Writing it at an explicit width of 4 fails with INVALID_PARAMETER; width 8 succeeds and
        // fills the builder used below.
        assertFails(StatusCode.STATUS_CODE_INVALID_PARAMETER, () -> big.serialize(builder, 4));
        big.serialize(builder, 8);
        // Reading the 8-byte value at width 4 fails with INVALID_PARAMETER. A validator cut to 3
        // bytes while 8 are asked for fails with INVALID_LENGTH instead.
        assertFails(StatusCode.STATUS_CODE_INVALID_PARAMETER, () -> new UInt().deserialize(new MessageValidator(builder.getMessage(), builder.getLength()), 4));
        assertFails(StatusCode.STATUS_CODE_INVALID_LENGTH, () -> new UInt().deserialize(new MessageValidator(builder.getMessage(), 3), 8));

        // An unset field cannot be written, and neither can an array that holds one.
        assertFails(StatusCode.STATUS_CODE_NOT_INITIALIZED, () -> new TextString().serializeLengthAndBody(builder));
        TextArray withUnset = new TextArray();
        withUnset.set(List.of(new TextString()));
        assertFails(StatusCode.STATUS_CODE_NOT_INITIALIZED, () -> withUnset.serializeLengthAndBody(builder));

        SInt signed = new SInt();
        signed.set(-1);
        // assign between different field types fails with MISMATCH, even though both are integers.
        assertFails(StatusCode.STATUS_CODE_MISMATCH, () -> big.assign(signed));
        UInt copy = new UInt();
        copy.set(9);
        // Assigning an unset UInt clears the target rather than leaving its 9.
        copy.assign(new UInt());
        assertFalse(copy.isInitialized());
    }
}
