/*
 * Picks the narrowest of 1, 2, 4 or 8 bytes for a value. The long overloads test unsigned and
 * signed fit separately, and the short overload tests signed fit.
 */
package com.ralnotro.middleware.activbase;

/**
 * Gives the smallest of 1, 2, 4 and 8 bytes that holds a value.
 */
public class SmallestIntegralSize {
    /**
     * @param value an unsigned value (a negative long is taken as above 2^63)
     * @return the smallest of 1, 2, 4, 8 bytes holding it
     */
    public static int getSmallestIntegralSize(long value) {
        // Each mask asks whether any bit above the size is set. For example, 300 gives 2, and -1
        // has all 64 bits set and gives 8.
        if (0 == (value & ~0xffL)) {
            return 1;
        }
        if (0 == (value & ~0xffffL)) {
            return 2;
        }
        return (0 == (value & ~0xffffffffL)) ? 4 : 8;
    }

    /**
     * @param value a signed value
     * @return the smallest of 1, 2, 4, 8 bytes holding it as two's complement
     */
    public static int getSmallestSignedIntegralSize(long value) {
        // The value fits when narrowing and widening it gives it back unchanged. For example, 200
        // becomes (byte) -56 and needs 2 bytes, while -128 needs 1.
        if (value == (byte) value) {
            return 1;
        }
        if (value == (short) value) {
            return 2;
        }
        return (value == (int) value) ? 4 : 8;
    }

    /**
     * @param value a signed value
     * @return the smallest of 1, 2 bytes holding it as two's complement
     */
    public static int getSmallestIntegralSize(short value) {
        // Signed, unlike the unsigned long overload of the same name: a short of 200 gives 2,
        // while getSmallestIntegralSize(200L) gives 1.
        return (value >= Byte.MIN_VALUE && value <= Byte.MAX_VALUE) ? 1 : 2;
    }
}
