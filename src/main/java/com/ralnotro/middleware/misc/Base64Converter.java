/*
 * Wraps the JDK's standard Base64 encoder for two inputs: a slice of a byte array and the UTF-8
 * bytes of a string.
 */
package com.ralnotro.middleware.misc;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Base64 encoding (RFC 4648, with padding).
 */
public class Base64Converter {
    /**
     * @return the Base64 form of length bytes of data from offset
     */
    public static String encode(byte[] data, int offset, int length) {
        // The slice is copied because encodeToString takes a whole array. An offset or length
        // outside data throws from arraycopy.
        byte[] chunk = new byte[length];
        System.arraycopy(data, offset, chunk, 0, length);
        return Base64.getEncoder().encodeToString(chunk);
    }

    /**
     * @return the Base64 form of the UTF-8 bytes of text
     */
    public static String encode(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * @return the largest number of bytes whose Base64 form is at most base64Length characters
     */
    public static int originalMaxLengthFromBase64Length(int base64Length) {
        // Padded output always has a multiple of 4 characters and each group of 4 carries 3 bytes;
        // for example, 10 characters allow 2 groups, which is 6 bytes.
        return (base64Length / 4) * 3;
    }
}
