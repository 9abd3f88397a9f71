/*
 * Holds the byte-order arithmetic that MessageBuilder and MessageValidator share. read and write
 * handle any length from 1 to 8 bytes in either order, and the public helpers fix the length and
 * order for 1, 2 and 4 byte fields. Values are treated as unsigned. Bits beyond the chosen length
 * are dropped on write, and bytes are masked on read.
 */
package com.ralnotro.middleware.activbase;

/**
 * Reads and writes unsigned integrals in byte arrays.
 */
public class MessageHandler {
    /**
     * Byte order of a serialized integral
     */
    public enum Endian {
        ENDIAN_LITTLE,
        ENDIAN_BIG
    }

    /**
     * @return the integral of length bytes at buffer[offset] in the given order, unsigned
     */
    static long read(byte[] buffer, int offset, int length, Endian endian) {
        // Assembles the value most significant byte first, so for little endian the index walks
        // from the last byte back to offset. For example, bytes 34 12 at offset, read little
        // endian with length 2, give 0x12 and then 0x1234.
        long value = 0;
        for (int i = 0; i < length; i++) {
            int index = (Endian.ENDIAN_LITTLE == endian) ? offset + length - 1 - i : offset + i;
            // The mask keeps a byte such as 0xff from sign-extending into the higher bits. With
            // length 8 and a top byte of 0x80 or more, the long itself comes out negative.
            value = (value << 8) | (buffer[index] & 0xff);
        }
        return value;
    }

    /**
     * Writes the low length bytes of value at buffer[offset] in the given order.
     */
    static void write(long value, byte[] buffer, int offset, int length, Endian endian) {
        // Byte i carries bits 8i to 8i+7. Little endian puts it at offset+i and big endian at the
        // mirrored index. For example, 0x1234 with length 2 in big endian gives 12 34.
        for (int i = 0; i < length; i++) {
            int index = (Endian.ENDIAN_LITTLE == endian) ? offset + i : offset + length - 1 - i;
            buffer[index] = (byte) (value >>> (8 * i));
        }
    }

    /**
     * @return the unsigned byte at buffer[offset]
     */
    public static short readLittleEndianToUByte(byte[] buffer, int offset) {
        // The mask turns a stored byte such as -1 into 255.
        return (short) (buffer[offset] & 0xff);
    }

    /**
     * @return the little endian unsigned short at buffer[offset]
     */
    public static char readLittleEndianToUShort(byte[] buffer, int offset) {
        return (char) read(buffer, offset, 2, Endian.ENDIAN_LITTLE);
    }

    /**
     * @return the little endian unsigned int at buffer[offset]
     */
    public static long readLittleEndianToUInt(byte[] buffer, int offset) {
        return read(buffer, offset, 4, Endian.ENDIAN_LITTLE);
    }

    /**
     * @return the network order (big endian) unsigned short at buffer[offset]
     */
    public static char readNetworkToHostOrderUShort(byte[] buffer, int offset) {
        return (char) read(buffer, offset, 2, Endian.ENDIAN_BIG);
    }

    /**
     * Writes value as a little endian unsigned short at buffer[offset].
     */
    public static void writeLittleEndianFromUShort(char value, byte[] buffer, int offset) {
        write(value, buffer, offset, 2, Endian.ENDIAN_LITTLE);
    }

    /**
     * Writes value as a little endian unsigned int at buffer[offset].
     */
    public static void writeLittleEndianFromUInt(long value, byte[] buffer, int offset) {
        write(value, buffer, offset, 4, Endian.ENDIAN_LITTLE);
    }

    /**
     * Writes value as a network order (big endian) unsigned short at buffer[offset].
     */
    public static void writeNetworkOrderFromUShort(char value, byte[] buffer, int offset) {
        write(value, buffer, offset, 2, Endian.ENDIAN_BIG);
    }
}
