package com.ralnotro.middleware.fieldtypes;

import com.ralnotro.middleware.activbase.MessageBuilder;
import com.ralnotro.middleware.activbase.MessageValidator;
import com.ralnotro.middleware.activbase.MiddlewareException;

/**
 * A field value of one of the types in FieldTypeConsts, with its binary and text forms.
 */
public interface IFieldType {
    /**
     * Returns the field type.
     *
     * @return One of the FieldTypeConsts field types
     */
    short getType();

    /**
     * Returns whether the field holds a value.
     *
     * @return True if the field holds a value
     */
    boolean isInitialized();

    /**
     * Copies the value of another field of the same type.
     *
     * @param fieldType Field to copy
     * @throws MiddlewareException STATUS_CODE_MISMATCH if the field is of another type
     */
    void assign(IFieldType fieldType) throws MiddlewareException;

    /**
     * Serializes the field: its length, where the type has one, then its body.
     *
     * @param messageBuilder Builder the field is appended to
     * @param maxSerializedBodyLength Largest body length allowed, 0xffffffff for no limit
     * @throws MiddlewareException STATUS_CODE_NOT_INITIALIZED for a field holding no value,
     *         STATUS_CODE_INVALID_PARAMETER for a body longer than allowed
     */
    void serialize(MessageBuilder messageBuilder, long maxSerializedBodyLength) throws MiddlewareException;

    /**
     * Deserializes the field written by serialize. Advances the validator on success.
     *
     * @param messageValidator Validator reading the message
     * @param maxSerializedBodyLength Largest body length allowed, 0xffffffff for no limit
     * @throws MiddlewareException if the message does not hold a valid field
     */
    void deserialize(MessageValidator messageValidator, long maxSerializedBodyLength) throws MiddlewareException;

    /**
     * Serializes the field's length and body with no limit on the body length.
     *
     * @param messageBuilder Builder the field is appended to
     * @throws MiddlewareException as serialize
     */
    void serializeLengthAndBody(MessageBuilder messageBuilder) throws MiddlewareException;

    /**
     * Deserializes the field's length and body with no limit on the body length.
     *
     * @param messageValidator Validator reading the message
     * @throws MiddlewareException as deserialize
     */
    void deserializeLengthAndBody(MessageValidator messageValidator) throws MiddlewareException;

    /**
     * Deserializes the field's length and body.
     *
     * @param messageValidator Validator reading the message
     * @param maxSerializedBodyLength Largest body length allowed, 0xffffffff for no limit
     * @throws MiddlewareException as deserialize
     */
    void deserializeLengthAndBody(MessageValidator messageValidator, long maxSerializedBodyLength) throws MiddlewareException;

    /**
     * Returns the number of bytes serialize writes for the value held.
     *
     * @return Serialized length, 0 for a field holding no value
     */
    long getSerializedLength();

    /**
     * Sets the value from its text form, the whole remaining message.
     *
     * @param messageValidator Validator reading the text
     * @throws MiddlewareException if the text is not in the form getFromStringFormat describes
     */
    void fromString(MessageValidator messageValidator) throws MiddlewareException;

    /**
     * Describes the text form fromString reads.
     *
     * @return Description of the text form
     */
    String getFromStringFormat();
}
