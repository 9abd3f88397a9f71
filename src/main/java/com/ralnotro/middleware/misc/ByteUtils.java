/*
 * Compares the leading parts of two byte arrays as unsigned bytes, so 0x80 sorts after 0x7f; both
 * lengths count from index 0.
 */
package com.ralnotro.middleware.misc;

/**
 * Byte array helpers.
 */
public class ByteUtils {
    /**
     * Compares the first lhsLength bytes of lhs with the first rhsLength bytes of rhs, byte by byte
     * as unsigned values, the shorter sorting first when one is a prefix of the other.
     * @return 0 if equal, negative if lhs sorts first, positive otherwise
     */
    public static int compare(byte[] lhs, int lhsLength, byte[] rhs, int rhsLength) {
        return java.util.Arrays.compareUnsigned(lhs, 0, lhsLength, rhs, 0, rhsLength);
    }
}
