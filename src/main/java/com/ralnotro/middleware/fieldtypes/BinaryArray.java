/*
 * Supplies the binary-string element type and the array's type code. Everything else comes from
 * ArrayFieldType.
 */
package com.ralnotro.middleware.fieldtypes;

/**
 * Array of binary strings, held and serialized as BaseFieldType.ArrayFieldType describes.
 */
public class BinaryArray extends BaseFieldType.ArrayFieldType<BinaryString> {
    public static final short FIELD_TYPE = FieldTypeConsts.FIELD_TYPE_BINARY_ARRAY;

    @Override
    public short getType() {
        return FIELD_TYPE;
    }

    @Override
    BinaryString newElement() {
        return new BinaryString();
    }
}
