/*
 * Array field whose elements are TextString values; newElement supplies a fresh one whenever
 * ArrayFieldType needs an element.
 */
package com.ralnotro.middleware.fieldtypes;

/**
 * Array of text strings, held and serialized as BaseFieldType.ArrayFieldType describes.
 */
public class TextArray extends BaseFieldType.ArrayFieldType<TextString> {
    public static final short FIELD_TYPE = FieldTypeConsts.FIELD_TYPE_TEXT_ARRAY;

    @Override
    public short getType() {
        return FIELD_TYPE;
    }

    @Override
    TextString newElement() {
        return new TextString();
    }
}
