package com.ralnotro.middleware.genericmessage;

import com.ralnotro.middleware.activbase.ContentType;
import com.ralnotro.middleware.activbase.MessageBuilder;
import com.ralnotro.middleware.activbase.MessageValidator;
import com.ralnotro.middleware.activbase.MiddlewareException;

/**
 * Writes and reads the body of one kind of field value; FieldContainer writes the header byte
 * around it.
 */
public interface ContentTypeHelper<T> {
    /**
     * Gets the content type the field header carries for a value.
     *
     * @param value Value to be written
     * @return Content type of the value
     */
    ContentType getContentType(T value);

    /**
     * Gets the byte count (1, 2, 4 or 8) the field header carries for a value.
     *
     * @param value Value to be written
     * @return Byte count passed to serialize as numberOfBytes
     */
    int getLengthLength(T value);

    /**
     * Writes the body of a value.
     *
     * @param messageBuilder Message builder
     * @param numberOfBytes Byte count from getLengthLength
     * @param value Value to be written
     * @throws MiddlewareException
     */
    void serialize(MessageBuilder messageBuilder, int numberOfBytes, T value) throws MiddlewareException;

    /**
     * Reads the body of a value.
     *
     * @param messageValidator Message validator
     * @param contentType Content type from the field header
     * @param numberOfBytes Byte count from the field header
     * @return Value read
     * @throws MiddlewareException
     */
    T deserialize(MessageValidator messageValidator, ContentType contentType, int numberOfBytes) throws MiddlewareException;
}
