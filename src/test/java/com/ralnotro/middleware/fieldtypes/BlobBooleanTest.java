/*
 * Tests the Blob and Boolean field types. A Blob with repetitive data must store itself compressed
 * yet read back whole. It must refuse a declared decompressed size that its data cannot hold, and
 * it must parse back its own hex text form. Boolean must accept exactly "true" and "false". text
 * wraps a string's bytes in a MessageValidator for the fromString calls.
 */
package com.ralnotro.middleware.fieldtypes;

import com.ralnotro.middleware.StatusCode;
import com.ralnotro.middleware.activbase.MessageBuilder;
import com.ralnotro.middleware.activbase.MessageValidator;
import com.ralnotro.middleware.activbase.MiddlewareException;
import org.junit.jupiter.api.Test;

import java.util.Arrays;

import static org.junit.jupiter.api.Assertions.*;

class BlobBooleanTest {

    static MessageValidator text(String s) {
        byte[] bytes = s.getBytes();
        return new MessageValidator(bytes, bytes.length);
    }

    @Test
    void repetitiveBlobIsStoredCompressedAndReadBackWhole() throws MiddlewareException {
        byte[] data = new byte[4096];
        for (int i = 0; i < data.length; i++) {
            // A 16-byte cycle repeated 256 times compresses well, which keeps the serialized
            // length under 200.
            data[i] = (byte) "0123456789abcdef".charAt(i % 16);
        }
        Blob blob = new Blob(data, data.length);
        assertTrue(blob.getSerializedLength() < 200, "stored uncompressed: " + blob.getSerializedLength());

        MessageBuilder builder = new MessageBuilder();
        blob.serializeLengthAndBody(builder);
        // serializeLengthAndBody must write exactly getSerializedLength bytes, since the two are
        // compared.
        assertEquals(blob.getSerializedLength(), builder.getLength());
        Blob read = new Blob();
        MessageValidator validator = new MessageValidator(builder.getMessage(), builder.getLength());
        read.deserializeLengthAndBody(validator);
        assertTrue(validator.isEndOfMessage());
        assertEquals(blob, read);

        int[] length = new int[1];
        // get may return a larger array, so only the first length[0] bytes are compared.
        byte[] got = read.get(length);
        assertEquals(data.length, length[0]);
        assertArrayEquals(data, Arrays.copyOf(got, length[0]));
        assertEquals(new String(data), read.toString(false));
    }

    @Test
    void blobRefusesADecompressedSizeItsDataCannotHold() throws MiddlewareException {
        MessageBuilder builder = new MessageBuilder();
        new Blob("hello blob".getBytes(), 10).serializeLengthAndBody(builder);
        // A copy, so that changing one byte cannot touch the builder's array.
        byte[] bytes = Arrays.copyOf(builder.getMessage(), builder.getLength());
        // The top byte of the declared decompressed size: 256 MiB for 10 bytes of data.
        bytes[bytes.length - 11] = 0x10;
        MiddlewareException e = assertThrows(MiddlewareException.class,
                () -> new Blob().deserializeLengthAndBody(new MessageValidator(bytes, bytes.length)));
        // The size check fails with INVALID_PARAMETER before any decompressing is tried.
        assertEquals(StatusCode.STATUS_CODE_INVALID_PARAMETER, e.getStatusCode());
    }

    @Test
    void blobReadsItsHexForm() throws MiddlewareException {
        Blob blob = new Blob("hello blob".getBytes(), 10);
        // toString gives a leading hex word and the data bytes in hex; toString(false) gives the
        // bytes as text.
        assertEquals("0x00000000 0x68656c6c6f20626c6f62", blob.toString());
        assertEquals("hello blob", blob.toString(false));
        Blob read = new Blob();
        // Parsing the hex form must give a blob equal to the original.
        read.fromString(text(blob.toString()));
        assertEquals(blob, read);
        assertEquals("hello blob", read.toString(false));
    }

    @Test
    void booleanReadsTrueAndFalseOnly() throws MiddlewareException {
        // One object is reused; each fromString must overwrite its value.
        Boolean value = new Boolean();
        value.fromString(text("true"));
        assertTrue(value.getValue());
        value.fromString(text("false"));
        assertFalse(value.getValue());
        // Matching is exact and case-sensitive: an uppercase word, a cut-off word and a digit are
        // all rejected with INVALID_FORMAT.
        for (String bad : new String[] {"TRUE", "fals", "1"}) {
            MiddlewareException e = assertThrows(MiddlewareException.class, () -> value.fromString(text(bad)));
            assertEquals(StatusCode.STATUS_CODE_INVALID_FORMAT, e.getStatusCode());
        }
    }
}
