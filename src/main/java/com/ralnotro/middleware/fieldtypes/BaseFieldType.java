/*
 * Holds the state every field type shares, an initialized flag, along with the byte formats
 * several types reuse: a length-prefixed little-endian integral and a remaining-bytes text.
 * Deserializing a length and body is delegated to deserialize, because each type's deserialize
 * reads its own length prefix. ArrayFieldType builds a list field on top of this. serialize writes
 * a 4-byte body length and then each element. deserialize and fromString build elements through
 * newElement and install them with set, and assign deep-copies through the same hook.
 */
package com.ralnotro.middleware.fieldtypes;

import com.ralnotro.middleware.StatusCode;
import com.ralnotro.middleware.activbase.MessageBuilder;
import com.ralnotro.middleware.activbase.MessageHandler;
import com.ralnotro.middleware.activbase.MessageValidator;
import com.ralnotro.middleware.activbase.MiddlewareException;
import com.ralnotro.middleware.activbase.SmallestIntegralSize;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Base of the field types: the initialized state, and the length and integral encodings the types
 * share.
 */
public abstract class BaseFieldType implements IFieldType {
    /** Text of a field holding no value */
    static final String NOT_INITIALIZED_STRING = "[NotInitialized]"; //$NON-NLS-1$

    /** True when the field holds a value */
    protected boolean isInitialized;

    /** Builder reused by toString */
    protected StringBuilder sbHelper;

    @Override
    public boolean isInitialized() {
        return isInitialized;
    }

    /**
     * Clears the value.
     */
    public void reset() {
        // Only the flag is cleared. Stored values, such as the array's list, stay in place but are
        // ignored while the flag is false.
        isInitialized = false;
    }

    /**
     * Clears the value.
     */
    public void clear() {
        reset();
    }

    @Override
    public void serializeLengthAndBody(MessageBuilder messageBuilder) throws MiddlewareException {
        // 0xffffffffL, the largest unsigned 32-bit value, leaves only each type's own cap in
        // force.
        serialize(messageBuilder, 0xffffffffL);
    }

    @Override
    public void deserializeLengthAndBody(MessageValidator messageValidator) throws MiddlewareException {
        // Uses the same widest bound as serializeLengthAndBody.
        deserializeLengthAndBody(messageValidator, 0xffffffffL);
    }

    @Override
    public void deserializeLengthAndBody(MessageValidator messageValidator, long maxSerializedBodyLength) throws MiddlewareException {
        // The length prefix is part of what deserialize reads, so nothing is read here first.
        deserialize(messageValidator, maxSerializedBodyLength);
    }

    /**
     * Throws unless the field holds a value.
     *
     * @throws MiddlewareException STATUS_CODE_NOT_INITIALIZED
     */
    void checkInitialized() throws MiddlewareException {
        if (!isInitialized) {
            throw new MiddlewareException(StatusCode.STATUS_CODE_NOT_INITIALIZED);
        }
    }

    /**
     * Throws unless the field is of the same type as this one.
     *
     * @param fieldType Field to be assigned
     * @throws MiddlewareException STATUS_CODE_MISMATCH
     */
    void checkAssignable(IFieldType fieldType) throws MiddlewareException {
        // Types are compared by the short codes getType returns, not by class.
        if (getType() != fieldType.getType()) {
            throw new MiddlewareException(StatusCode.STATUS_CODE_MISMATCH);
        }
    }

    /**
     * Throws if a body length is above the limit.
     *
     * @throws MiddlewareException STATUS_CODE_INVALID_PARAMETER
     */
    static void checkBodyLength(long serializedBodyLength, long maxSerializedBodyLength) throws MiddlewareException {
        // A length equal to the limit passes.
        if (serializedBodyLength > maxSerializedBodyLength) {
            throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_PARAMETER);
        }
    }

    /**
     * Returns the number of bytes serializeIntegral writes the value in: 1, 2, 4 or 8.
     *
     * @param value Value, unsigned or two's complement
     * @param isSigned True for a two's complement value
     */
    static int getIntegralLength(long value, boolean isSigned) {
        return isSigned ? SmallestIntegralSize.getSmallestSignedIntegralSize(value) : SmallestIntegralSize.getSmallestIntegralSize(value);
    }

    /**
     * Appends a one-byte body length, then the value little endian in the fewest of 1, 2, 4 or 8
     * bytes. The body length also counts trailerLength bytes that the caller appends next.
     *
     * @param messageBuilder Builder the value is appended to
     * @param value Value, unsigned or two's complement
     * @param isSigned True for a two's complement value
     * @param trailerLength Number of bytes the caller appends after the value
     * @param maxSerializedBodyLength Largest body length allowed
     * @throws MiddlewareException STATUS_CODE_INVALID_PARAMETER for a body longer than allowed
     */
    static void serializeIntegral(MessageBuilder messageBuilder, long value, boolean isSigned, int trailerLength, long maxSerializedBodyLength) throws MiddlewareException {
        int length = getIntegralLength(value, isSigned);
        // The check comes before anything is appended, so a failing call leaves the builder as it
        // was.
        checkBodyLength(length + trailerLength, maxSerializedBodyLength);
        // Example: unsigned 300 (0x012C) takes 2 bytes. With trailerLength 1 the builder gets 3,
        // 0x2C, 0x01, and the caller then appends its one trailer byte.
        messageBuilder.appendUByte((short)(length + trailerLength));
        messageBuilder.appendUIntegral(value, length, MessageHandler.Endian.ENDIAN_LITTLE);
    }

    /**
     * Reads what serializeIntegral wrote, leaving the trailer to the caller.
     *
     * @param messageValidator Validator reading the message
     * @param isSigned True for a two's complement value
     * @param trailerLength Number of bytes after the value that the body length counts
     * @param maxSerializedBodyLength Largest body length allowed
     * @return The value
     * @throws MiddlewareException STATUS_CODE_INVALID_PARAMETER for a body longer than allowed,
     *         STATUS_CODE_INVALID_LENGTH for a value length outside 1 to 8 or past the message end
     */
    static long deserializeIntegral(MessageValidator messageValidator, boolean isSigned, int trailerLength, long maxSerializedBodyLength) throws MiddlewareException {
        int serializedBodyLength = messageValidator.validateUnsignedBinaryIntegralByte();
        // The limit applies to the whole body, trailer included.
        checkBodyLength(serializedBodyLength, maxSerializedBodyLength);
        // Example: a body length of 3 with trailerLength 1 reads a 2-byte value and leaves the
        // trailer byte unread for the caller.
        int length = serializedBodyLength - trailerLength;
        return isSigned ? messageValidator.validateSignedBinaryIntegral(length, MessageHandler.Endian.ENDIAN_LITTLE)
                : messageValidator.validateUnsignedBinaryIntegral(length, MessageHandler.Endian.ENDIAN_LITTLE);
    }

    /**
     * Returns the remaining bytes of a message as text.
     *
     * @param messageValidator Validator reading the text; advanced to the end
     * @return The text
     * @throws MiddlewareException if the validator is past its end
     */
    static String validateRemainingString(MessageValidator messageValidator) throws MiddlewareException {
        int length = messageValidator.getRemainingLength();
        // The text is decoded as UTF-8 from the offset that validateBytes gives back.
        return new String(messageValidator.getMessage(), messageValidator.validateBytes(length), length, StandardCharsets.UTF_8);
    }

    /**
     * Base of the array field types: a list of element fields, serialized as the body length in 4
     * bytes little endian, then each element serialized in turn. The text form is the elements'
     * text forms separated by commas, so elements whose text holds a comma do not go through it.
     *
     * @param <T> Element field type
     */
    abstract static class ArrayFieldType<T extends BaseFieldType> extends BaseFieldType {
        /**
         * Starts as the shared immutable empty list and is replaced by set, so get on a never-set
         * array returns an empty list rather than null.
         */
        private List<T> elements = Collections.emptyList();

        /**
         * Creates an element for deserialize, fromString and assign to fill.
         */
        abstract T newElement();

        /**
         * Sets the elements.
         *
         * @param elements Elements, each initialized before the array is serialized
         */
        public void set(List<T> elements) {
            // The list is copied so later changes to the caller's list do not reach the field. The
            // element objects themselves are shared, unlike in assign.
            this.elements = new ArrayList<>(elements);
            isInitialized = true;
        }

        /**
         * Gets the elements.
         *
         * @return Unmodifiable list of the elements
         */
        public List<T> get() {
            // A read-only view over the list held now. A later set installs a new list, which this
            // view does not follow.
            return Collections.unmodifiableList(elements);
        }

        @Override
        public void assign(IFieldType fieldType) throws MiddlewareException {
            // Assigning an array to itself changes nothing.
            if (fieldType == this) {
                return;
            }
            checkAssignable(fieldType);
            ArrayFieldType<?> assignFrom = (ArrayFieldType<?>)fieldType;
            if (assignFrom.isInitialized) {
                // Each element is copied into a fresh newElement through its own assign, so the
                // two arrays share no element objects.
                List<T> copies = new ArrayList<>();
                for (BaseFieldType element : assignFrom.elements) {
                    T copy = newElement();
                    copy.assign(element);
                    copies.add(copy);
                }
                set(copies);
            }
            else {
                // An uninitialized source leaves this array uninitialized too.
                reset();
            }
        }

        @Override
        public void serialize(MessageBuilder messageBuilder, long maxSerializedBodyLength) throws MiddlewareException {
            // Throws STATUS_CODE_NOT_INITIALIZED for an array that was never set or has been
            // reset.
            checkInitialized();
            long serializedBodyLength = 0;
            for (T element : elements) {
                // Element lengths include their own length prefixes, so this sum is exactly the
                // number of bytes written after the 4-byte length.
                serializedBodyLength += element.getSerializedLength();
            }
            // The cap is at most 0xffffffff because the body length goes out in 4 bytes. It is
            // checked before any byte is appended.
            checkBodyLength(serializedBodyLength, Math.min(0xffffffffL, maxSerializedBodyLength));
            messageBuilder.appendUInt(serializedBodyLength, MessageHandler.Endian.ENDIAN_LITTLE);
            for (T element : elements) {
                // Each element is bounded only by its own format, since the total was already
                // checked above.
                element.serialize(messageBuilder, 0xffffffffL);
            }
        }

        @Override
        public void deserialize(MessageValidator messageValidator, long maxSerializedBodyLength) throws MiddlewareException {
            // Reads the 4-byte body length, passing 0 and maxSerializedBodyLength as the bounds it
            // must lie in.
            int serializedBodyLength = (int)messageValidator.validateUnsignedBinaryIntegralInt(0, maxSerializedBodyLength, MessageHandler.Endian.ENDIAN_LITTLE);
            // The outer validator skips the whole body here, so after this call it points just
            // past the array, whatever the elements read.
            int offset = messageValidator.validateBytes(serializedBodyLength);
            // Elements are parsed by a second validator over the body bytes, at the same message
            // version.
            MessageValidator bodyValidator = new MessageValidator(messageValidator.getMessage(), serializedBodyLength, messageValidator.getMessageVersion(), offset);
            List<T> elements = new ArrayList<>();
            // Elements are read until the body is used up, so an empty body gives an initialized
            // empty array. The elements are installed only after all of them parse, so a failing
            // element leaves the field as it was.
            while (!bodyValidator.isEndOfMessage()) {
                T element = newElement();
                element.deserialize(bodyValidator, 0xffffffffL);
                elements.add(element);
            }
            set(elements);
        }

        @Override
        public long getSerializedLength() {
            // An uninitialized array contributes no bytes at all, not even the 4-byte length.
            if (!isInitialized()) {
                return 0;
            }
            // 4 bytes for the body length plus each element, so an empty but set array takes 4.
            long serializedLength = Integer.BYTES;
            for (T element : elements) {
                serializedLength += element.getSerializedLength();
            }
            return serializedLength;
        }

        @Override
        public String toString() {
            if (!isInitialized()) {
                return NOT_INITIALIZED_STRING;
            }
            if (sbHelper == null) {
                sbHelper = new StringBuilder();
            }
            // The builder is kept between calls, so it is emptied first.
            sbHelper.setLength(0);
            // Example: elements ab and cd give ab,cd. An empty array gives empty text, which
            // fromString reads back as an empty array.
            for (int i = 0; i < elements.size(); ++i) {
                if (i > 0) {
                    sbHelper.append(',');
                }
                sbHelper.append(elements.get(i).toString());
            }
            return sbHelper.toString();
        }

        @Override
        public void fromString(MessageValidator messageValidator) throws MiddlewareException {
            List<T> elements = new ArrayList<>();
            byte[] message = messageValidator.getMessage();
            int start = messageValidator.getOffset();
            int end = messageValidator.getLength();
            // Empty text is an empty array; otherwise each comma ends an element.
            if (start < end) {
                // i runs one past the last byte so that the end of the text closes the last
                // element. Example: a,,b gives a, an empty element and b. A trailing comma, as in
                // a, gives a and an empty element.
                for (int i = start; i <= end; ++i) {
                    if (i == end || ',' == message[i]) {
                        T element = newElement();
                        // Each element reads only the bytes from start up to the comma.
                        element.fromString(new MessageValidator(message, i - start, messageValidator.getMessageVersion(), start));
                        elements.add(element);
                        start = i + 1;
                    }
                }
            }
            // The whole text is marked as consumed, so the caller sees the validator at its end.
            messageValidator.validateBytes(messageValidator.getRemainingLength());
            set(elements);
        }

        @Override
        public String getFromStringFormat() {
            return "element[,element...]"; //$NON-NLS-1$
        }

        @Override
        public boolean equals(Object o) {
            if (this == o)
                return true;
            if (o == null || o.getClass() != this.getClass())
                return false;
            ArrayFieldType<?> rhs = (ArrayFieldType<?>)o;
            // Uninitialized arrays equal each other whatever list they still hold. Otherwise the
            // lists are compared element by element with each element's equals.
            return isInitialized == rhs.isInitialized && (!isInitialized || elements.equals(rhs.elements));
        }

        @Override
        public int hashCode() {
            // Consistent with equals: every uninitialized array hashes to 0.
            return isInitialized ? elements.hashCode() : 0;
        }
    }
}
