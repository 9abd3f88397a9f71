/*
 * Packs and unpacks the single header byte: the content type id sits in bits 0 to 4 and the base 2
 * log of the byte count sits in bits 5 and 6. Bit 7 is always left clear by create. FieldContainer
 * and the skip helpers use it both ways. Because create rejects any count except 1, 2, 4 or 8,
 * every header it builds decodes back to the same count.
 */
package com.ralnotro.middleware.genericmessage;

import com.ralnotro.middleware.StatusCode;
import com.ralnotro.middleware.activbase.ContentType;
import com.ralnotro.middleware.activbase.MiddlewareException;
import com.ralnotro.middleware.misc.BitField;

/**
 * The one-byte header in front of every field body: the content type id and the byte count
 * (1, 2, 4 or 8) the body uses for its integral or length prefix.
 */
class FieldHeader {
    /**
     * Content type id, 0 to 31.
     */
    public static final BitField contentType = new BitField(0, 5);

    /**
     * Byte count as its base 2 logarithm: 0, 1, 2, 3 for 1, 2, 4, 8 bytes.
     */
    public static final BitField length = new BitField(contentType.getOffsetPlusLength(), 2);

    /**
     * Turns the length bits of a header into a byte count.
     */
    public static int lengthBitsToIntegralLength(int lengthBits) {
        // The two-bit field is at most 3, so the result is always 1, 2, 4 or 8; for example, bits
        // 3 give 1 << 3 = 8.
        return 1 << lengthBits;
    }

    /**
     * Turns a byte count into the length bits of a header.
     *
     * @throws MiddlewareException STATUS_CODE_INVALID_PARAMETER for a count other than 1, 2, 4 or 8
     */
    public static int integralLengthToLengthBits(int integralLength) throws MiddlewareException {
        switch (integralLength) {
            case 1:
                return 0;
            case 2:
                return 1;
            case 4:
                return 2;
            case 8:
                return 3;
            default:
                throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_PARAMETER);
        }
    }

    /**
     * Builds the header byte of a field body.
     */
    public static byte create(ContentType fieldContentType, int integralLength) throws MiddlewareException {
        // Starting from zero keeps every bit outside the two fields clear. The mask keeps only the
        // low five bits of the content type id.
        byte fieldHeader = contentType.set((byte)0, fieldContentType.getId());
        // For example, content type id 3 with 4 bytes gives 3 | (2 << 5) = 0x43.
        return length.set(fieldHeader, integralLengthToLengthBits(integralLength));
    }
}
