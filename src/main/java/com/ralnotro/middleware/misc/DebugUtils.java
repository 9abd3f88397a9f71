/*
 * Formats bytes as two-digit lowercase hex for logs, breaking lines after every bytesPerLine
 * bytes.
 */
package com.ralnotro.middleware.misc;

/**
 * Debugging helpers.
 */
public class DebugUtils {
    /**
     * @return the first size bytes of buffer as hexadecimal, bytesPerLine bytes a line
     */
    public static String bufferToHexDumpStringSimple(byte[] buffer, int size, int bytesPerLine) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < size; i++) {
            sb.append(String.format("%02x", buffer[i] & 0xff));
            // The last byte always ends with a newline; for example, size 5 with 4 per line gives
            // two lines.
            sb.append((i + 1) % bytesPerLine == 0 || i + 1 == size ? '\n' : ' ');
        }
        return sb.toString();
    }
}
