/*
 * Signed form of UInt: returning true from isSigned switches UInt's encoding, printing and parsing
 * to two's complement, so 255 needs two bytes here but one in UInt.
 */
package com.ralnotro.middleware.fieldtypes;

/**
 * Signed integer of up to 64 bits, serialized as UInt is but in two's complement.
 */
public class SInt extends UInt {
    public static final short FIELD_TYPE = FieldTypeConsts.FIELD_TYPE_SINT;

    @Override
    public short getType() {
        return FIELD_TYPE;
    }

    @Override
    boolean isSigned() {
        return true;
    }

    @Override
    public String getFromStringFormat() {
        return "-9223372036854775808..9223372036854775807"; //$NON-NLS-1$
    }
}
