/*
 * Pairs one field definition with its current value and moves that value to and from the wire as a
 * header byte followed by a body. On writing, the field's ContentTypeHelper supplies the content
 * type and byte count, FieldHeader.create packs them, and the helper then writes the body. On
 * reading, the header is unpacked and the same helper reads the body, which replaces the stored
 * value. The value is the only mutable state, so reading into a container discards whatever it
 * held.
 */
package com.ralnotro.middleware.genericmessage;

import com.ralnotro.middleware.activbase.ContentType;
import com.ralnotro.middleware.activbase.MessageBuilder;
import com.ralnotro.middleware.activbase.MessageValidator;
import com.ralnotro.middleware.activbase.MiddlewareException;

/**
 * A value of a field, written and read through the field's content type helper. A null value is
 * written as CONTENT_TYPE_NULL_POINTER with no body.
 */
public class FieldContainer<T> {
    private final Field<T> field;
    private T value;

    protected FieldContainer(Field<T> field, T value) {
        this.field = field;
        this.value = value;
    }

    /**
     * Gets the value, as given or as last deserialized.
     *
     * @return Value, or null
     */
    public T getValue() {
        return value;
    }

    /**
     * Writes the field id as one byte, then the header and body.
     *
     * @param messageBuilder Message builder
     * @throws MiddlewareException
     */
    public void serializeFieldIdHeaderBody(MessageBuilder messageBuilder) throws MiddlewareException {
        // The id goes first so that a reader can choose the field and then call
        // deserializeFieldHeaderBody, which starts at the header byte.
        messageBuilder.appendUByte(field.getFieldId());
        serializeFieldHeaderBody(messageBuilder);
    }

    /**
     * Writes the header byte, then the body.
     *
     * @param messageBuilder Message builder
     * @throws MiddlewareException
     */
    public void serializeFieldHeaderBody(MessageBuilder messageBuilder) throws MiddlewareException {
        if (null == value) {
            // A count of 1 (length bits 0) is given only because create needs a valid count; no
            // body follows a null.
            messageBuilder.appendUByte(toUByte(FieldHeader.create(ContentType.CONTENT_TYPE_NULL_POINTER, 1)));
            return;
        }

        ContentTypeHelper<T> contentTypeHelper = field.getContentTypeHelper();
        // The count is fetched once and used for both the header and serialize, so the two always
        // agree; create throws for any count other than 1, 2, 4 or 8.
        int numberOfBytes = contentTypeHelper.getLengthLength(value);
        messageBuilder.appendUByte(toUByte(FieldHeader.create(contentTypeHelper.getContentType(value), numberOfBytes)));
        contentTypeHelper.serialize(messageBuilder, numberOfBytes, value);
    }

    /**
     * Reads the header byte, then the body.
     *
     * @param messageValidator Message validator
     * @return Content type from the header
     * @throws MiddlewareException
     */
    public ContentType deserializeFieldHeaderBody(MessageValidator messageValidator) throws MiddlewareException {
        return deserializeBody(messageValidator, messageValidator.validateByteCopy());
    }

    /**
     * Reads the body that follows an already read header byte.
     *
     * @param messageValidator Message validator
     * @param fieldHeader Header byte
     * @return Content type from the header
     * @throws MiddlewareException
     */
    public ContentType deserializeBody(MessageValidator messageValidator, byte fieldHeader) throws MiddlewareException {
        ContentType contentType = ContentType.fromId(FieldHeader.contentType.getShifted(fieldHeader));
        // For a null pointer the length bits are ignored and no body is read.
        if (ContentType.CONTENT_TYPE_NULL_POINTER == contentType) {
            value = null;
        } else {
            // For example, length bits 2 give 1 << 2 = 4, which is handed to the helper as
            // numberOfBytes.
            int numberOfBytes = FieldHeader.lengthBitsToIntegralLength(FieldHeader.length.getShifted(fieldHeader));
            value = field.getContentTypeHelper().deserialize(messageValidator, contentType, numberOfBytes);
        }
        return contentType;
    }

    private static short toUByte(byte b) {
        // Masks with 0xff so appendUByte, which takes a short, gets the byte's 0 to 255 value and
        // not a sign-extended one.
        return (short)(b & 0xff);
    }
}
