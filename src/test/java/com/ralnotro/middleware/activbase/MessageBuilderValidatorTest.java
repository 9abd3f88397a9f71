/*
 * Round-trip tests for MessageBuilder and MessageValidator. Each test appends values, then reads
 * them back in the same order from the builder's buffer limited to getLength() bytes. They check
 * the values, the byte layout, buffer growth, the error status of failed reads, and that reading
 * ends exactly at the end. The last test checks SmallestIntegralSize for long and short inputs.
 */
package com.ralnotro.middleware.activbase;

import com.ralnotro.middleware.StatusCode;
import com.ralnotro.middleware.activbase.MessageHandler.Endian;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class MessageBuilderValidatorTest {

    @Test
    void eachAppendFormIsReadBackByItsValidateForm() throws MiddlewareException {
        MessageBuilder builder = new MessageBuilder();
        // Six values per byte order, read back later in the same sequence.
        for (Endian endian : Endian.values()) {
            builder.appendUIntegral(0xfe, 1, endian);
            builder.appendUShort((char) 0xfedc, endian);
            builder.appendUInt(0xfedcba98L, endian);
            // All 8 bytes are written, so a value whose top bit is set comes back as the same long
            // bit pattern.
            builder.appendUIntegral(0xfedcba9876543210L, 8, endian);
            builder.appendInt(-2, endian);
            // Only the low 2 bytes of -3 are written, 0xFFFD; the signed 2-byte read sign-extends
            // them back to -3.
            builder.appendUIntegral(-3, 2, endian);
        }
        // 255 is accepted here, while 256 fails in the out-of-range test below.
        builder.appendUByte((short) 255);
        builder.appendBoolean(true);
        builder.appendBoolean(false);
        builder.appendString("h\u00e9llo");
        byte[] raw = {1, 2, 3};
        // Offset 1 and length 2 write only {2, 3}.
        builder.appendBytes(raw, 1, 2);

        MessageValidator validator = new MessageValidator(builder.getMessage(), builder.getLength());
        for (Endian endian : Endian.values()) {
            assertEquals(0xfe, validator.validateUnsignedBinaryIntegral(1, endian));
            assertEquals(0xfedc, validator.validateUnsignedBinaryIntegralShort(endian));
            assertEquals(0xfedcba98L, validator.validateUnsignedBinaryIntegralInt(endian));
            assertEquals(0xfedcba9876543210L, validator.validateUnsignedBinaryIntegral(8, endian));
            assertEquals(-2, validator.validateSignedBinaryIntegralInt(endian, null));
            assertEquals(-3, validator.validateSignedBinaryIntegral(2, endian));
        }
        assertEquals(255, validator.validateUnsignedBinaryIntegralByte());
        assertTrue(validator.validateBoolean());
        assertFalse(validator.validateBoolean());
        assertEquals("h\u00e9llo", validator.validateString());
        byte[] copy = new byte[2];
        validator.validateBytesCopy(2, copy, 0);
        assertArrayEquals(new byte[] {2, 3}, copy);
        assertTrue(validator.isEndOfMessage());
    }

    @Test
    void appendsThatGrowTheBufferKeepEveryByte() throws MiddlewareException {
        MessageBuilder builder = new MessageBuilder();
        byte[] block = new byte[300];
        java.util.Arrays.fill(block, (byte) 7);
        // 300 bytes followed by 100 four-byte ints make 700 bytes in all, written across many
        // appends that grow the buffer.
        builder.appendBytes(block, 0, block.length);
        for (int i = 0; i < 100; i++) {
            builder.appendUInt(i, Endian.ENDIAN_LITTLE);
        }

        MessageValidator validator = new MessageValidator(builder.getMessage(), builder.getLength());
        byte[] copy = new byte[block.length];
        validator.validateBytesCopy(block.length, copy, 0);
        assertArrayEquals(block, copy);
        for (int i = 0; i < 100; i++) {
            assertEquals(i, validator.validateUnsignedBinaryIntegralInt(Endian.ENDIAN_LITTLE));
        }
        assertTrue(validator.isEndOfMessage());
    }

    @Test
    void bigAndLittleEndianLayOutBytesInOppositeOrder() throws MiddlewareException {
        MessageBuilder builder = new MessageBuilder();
        builder.appendUInt(0x01020304L, Endian.ENDIAN_LITTLE);
        builder.appendUInt(0x01020304L, Endian.ENDIAN_BIG);
        byte[] bytes = java.util.Arrays.copyOf(builder.getMessage(), builder.getLength());
        // 0x01020304 little-endian is 04 03 02 01, and big-endian it is 01 02 03 04.
        assertArrayEquals(new byte[] {4, 3, 2, 1, 1, 2, 3, 4}, bytes);
    }

    @Test
    void readingPastTheEndOrOutOfRangeFails() throws MiddlewareException {
        MessageBuilder builder = new MessageBuilder();
        builder.appendUShort((char) 7, Endian.ENDIAN_LITTLE);
        MessageValidator validator = new MessageValidator(builder.getMessage(), builder.getLength());
        // Only 2 bytes are present, so a 4-byte read fails with INVALID_LENGTH.
        MiddlewareException e = assertThrows(MiddlewareException.class,
            () -> validator.validateUnsignedBinaryIntegralInt(Endian.ENDIAN_LITTLE));
        assertEquals(StatusCode.STATUS_CODE_INVALID_LENGTH, e.getStatusCode());
        assertThrows(MiddlewareException.class,
            () -> validator.validateUnsignedBinaryIntegralShort(8L, 9L, Endian.ENDIAN_LITTLE));
        // Neither failed read moved the offset, so the short 7 is still the next thing read.
        assertEquals(0, validator.getOffset());
        assertEquals(7, validator.validateUnsignedBinaryIntegralShort(Endian.ENDIAN_LITTLE));
        // Nothing is left after the short, so even a one-byte read fails.
        assertThrows(MiddlewareException.class, validator::validateByteCopy);
        assertThrows(MiddlewareException.class, () -> builder.appendUByte((short) 256));
    }

    @Test
    void validatorStartingAtAnOffsetEndsAtOffsetPlusLength() throws MiddlewareException {
        byte[] text = "2026-12-15 12:30".getBytes();
        // The window is the five bytes from offset 11, the time part, so it ends at 16, the end of
        // the text.
        MessageValidator validator = new MessageValidator(text, 5, 0, 11);
        // Two ASCII digits in the range 0 to 23 give 12; a colon and two digits in 0 to 59 follow.
        assertEquals(12, validator.validateUnsignedAsciiIntegralShort(2, 0, 23, null));
        validator.validateBytes(1, ':', ':');
        assertEquals(30, validator.validateUnsignedAsciiIntegralInt(2, 0, 59, null));
        assertTrue(validator.isEndOfMessage());
        // initialize re-points the same validator at a new buffer.
        validator.initialize("0x10000000 0xab".getBytes(), 15, 0, 2);
        assertEquals(0x10, validator.validateAsciiHexadecimalLong(Endian.ENDIAN_LITTLE, null));
        assertThrows(MiddlewareException.class, () -> validator.validateBytes(1, '0', '9'));
    }

    @Test
    void smallestIntegralSizeHoldsTheValue() {
        // A long is sized as unsigned: 255 fits 1 byte, 256 needs 2, 0xffffffff needs 4, and -1,
        // all bits set, needs 8. A short is sized as signed: -128 fits 1 byte and 128 needs 2.
        assertEquals(1, SmallestIntegralSize.getSmallestIntegralSize(255L));
        assertEquals(2, SmallestIntegralSize.getSmallestIntegralSize(256L));
        assertEquals(4, SmallestIntegralSize.getSmallestIntegralSize(0xffffffffL));
        assertEquals(8, SmallestIntegralSize.getSmallestIntegralSize(-1L));
        assertEquals(1, SmallestIntegralSize.getSmallestIntegralSize((short) -128));
        assertEquals(2, SmallestIntegralSize.getSmallestIntegralSize((short) 128));
    }
}
