/*
 * Tests BitField, which reads and sets a bit range in a byte, char, long or byte array. The SbdV1
 * Start byte is used as a real layout. For primitives set returns the changed value, so each
 * result is assigned back. Reading back each field shows setting one leaves the others intact.
 */
package com.ralnotro.middleware.misc;

import com.ralnotro.middleware.communication.udp.SbdProtocolDefinitions.SbdV1.Start;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class BitFieldTest {

    @Test
    void sbdV1StartFieldsAreSetAndReadBackIndependently() {
        byte start = 0;
        start = Start.sourceMachine.set(start, 5);
        start = Start.initialDatagram.set(start, 1);
        start = Start.version.set(start, 1);
        start = Start.retransmission.set(start, 0);
        start = Start.noCriticalData.set(start, 1);
        start = Start.mpuPaddedFormat.set(start, 1);
        assertEquals(5, Start.sourceMachine.getShifted(start));
        assertEquals(1, Start.initialDatagram.getShifted(start));
        assertEquals(1, Start.version.getShifted(start));
        assertEquals(0, Start.retransmission.getShifted(start));
        assertEquals(1, Start.noCriticalData.getShifted(start));
        assertEquals(1, Start.mpuPaddedFormat.getShifted(start));
        assertEquals(1 << 4, Start.version.getUnshifted(start));
        // All six fields together give 0b1101_1101. getUnshifted leaves version in place at bit 4,
        // as 1 << 4 shows.
        assertEquals((byte) 0b1101_1101, start);
        // 9 is masked to sourceMachine's three bits, giving 1, and initialDatagram next to it
        // stays 1.
        start = Start.sourceMachine.set(start, 9);
        assertEquals(1, Start.sourceMachine.getShifted(start));
        assertEquals(1, Start.initialDatagram.getShifted(start));
    }

    @Test
    void fieldsAreSetInPlaceInBytesCharsAndLongs() {
        // The arguments are start bit then width: BitField(6, 2) on byte 1 of the array sets bits
        // 6 and 7, giving 0xc0. BitField(14, 2) is the top two bits of a char. BitField(30, 34)
        // runs from bit 30 to the top of a long, so -1 is cut to 34 ones, 0x3ffffffff.
        BitField high = new BitField(14, 2);
        byte[] buffer = {(byte) 0xff, 0};
        new BitField(6, 2).set(buffer, 1, 3);
        assertEquals((byte) 0xc0, buffer[1]);
        assertEquals(3, high.getShifted(high.set((char) 0, 3)));
        BitField wide = new BitField(30, 34);
        assertEquals(0x3ffffffffL, wide.getShifted(wide.set(0L, -1L)));
    }
}
