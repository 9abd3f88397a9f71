/*
 * Describes a run of bits by position and width, and reads or writes that run within long, byte
 * and char values; FieldHeader builds its two header fields from it. Every operation uses one mask
 * worked out in the constructor. The byte overloads first widen with & 0xff, so a negative byte is
 * handled as its unsigned bit pattern.
 */
package com.ralnotro.middleware.misc;

/**
 * A field of length bits at offset bits from the least significant bit of an integral.
 * "Shifted" values are the field's own value; "unshifted" ones keep the field in place.
 */
public class BitField {
    private final int offset;
    private final int length;
    private final long mask;

    /**
     * @param offset position of the field's lowest bit
     * @param length number of bits in the field
     */
    public BitField(int offset, int length) {
        this.offset = offset;
        this.length = length;
        // A width of 64 or more gives all ones, since in Java 1L << 64 wraps back to 1. For
        // example, offset 5 with length 2 gives 0b11 << 5 = 0x60.
        this.mask = ((length >= Long.SIZE) ? -1L : ((1L << length) - 1)) << offset;
    }

    /**
     * @return position of the field's lowest bit
     */
    public int getOffset() {
        return offset;
    }

    /**
     * @return number of bits in the field
     */
    public int getLength() {
        return length;
    }

    /**
     * @return position of the first bit after the field
     */
    public int getOffsetPlusLength() {
        return offset + length;
    }

    /**
     * @return the largest value the field holds
     */
    public long getMaxValue() {
        // An unsigned shift keeps the result positive even when the mask reaches bit 63; for
        // example, 0x60 >>> 5 = 3.
        return mask >>> offset;
    }

    /**
     * @return the field's value in bitmap
     */
    public long getShifted(long bitmap) {
        // For example, bitmap 0x43 with mask 0x60 gives 0x40 >>> 5 = 2.
        return (bitmap & mask) >>> offset;
    }

    /**
     * @return the field's value in bitmap
     */
    public int getShifted(byte bitmap) {
        return (int) getShifted(bitmap & 0xffL);
    }

    /**
     * @return the field's value in bitmap
     */
    public int getShifted(char bitmap) {
        return (int) getShifted((long) bitmap);
    }

    /**
     * @return the field's bits of bitmap, left in place
     */
    public int getUnshifted(byte bitmap) {
        // Unlike getShifted, the bits stay at their position; for example, 0x43 with mask 0x60
        // gives 0x40.
        return (int) (bitmap & 0xff & mask);
    }

    /**
     * @return bitmap with the field set to value
     */
    public long set(long bitmap, long value) {
        // The value is shifted and then masked, so bits above the width are dropped instead of
        // reaching nearby fields; for example, setting 5 in a two-bit field stores 1.
        return (bitmap & ~mask) | ((value << offset) & mask);
    }

    /**
     * @return bitmap with the field set to value
     */
    public byte set(byte bitmap, int value) {
        // Narrowing back to byte drops bits above bit 7, so any part of a field that lies beyond
        // bit 7 has no effect here.
        return (byte) set(bitmap & 0xffL, value);
    }

    /**
     * @return bitmap with the field set to value
     */
    public char set(char bitmap, int value) {
        return (char) set((long) bitmap, value);
    }

    /**
     * Sets the field to value in the byte buffer[index].
     */
    public void set(byte[] buffer, int index, int value) {
        buffer[index] = set(buffer[index], value);
    }
}
