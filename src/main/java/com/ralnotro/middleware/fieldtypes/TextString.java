/*
 * Text field that stores its value as UTF-8 bytes in BinaryString, so lengths and limits count
 * bytes, not characters; "é", for example, takes 2 bytes. toString decodes the same bytes back.
 */
package com.ralnotro.middleware.fieldtypes;

import java.nio.charset.StandardCharsets;

/**
 * Text held and serialized as BinaryString holds its bytes, in UTF-8.
 */
public class TextString extends BinaryString {
    public static final short FIELD_TYPE = FieldTypeConsts.FIELD_TYPE_TEXT_STRING;

    @Override
    public short getType() {
        return FIELD_TYPE;
    }

    /**
     * Sets the text.
     *
     * @param value Text to set
     */
    public void set(String value) {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        set(bytes, 0, bytes.length);
    }

    /**
     * Returns the text.
     */
    @Override
    public String toString() {
        // Bytes from a message that are not valid UTF-8 decode to replacement characters instead
        // of throwing.
        return isInitialized() ? new String(get(), StandardCharsets.UTF_8) : NOT_INITIALIZED_STRING;
    }
}
