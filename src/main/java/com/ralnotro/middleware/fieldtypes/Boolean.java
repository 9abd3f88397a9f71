/*
 * Wraps a single boolean as a middleware field that carries an initialized flag. It is written and
 * read as one value through appendBoolean and validateBoolean, with a body length of 1 and no
 * length prefix, so the length-and-body methods just delegate to serialize and deserialize. A
 * maximum body length of 0xffffffff means no constraint; any other value must equal 1. Text input
 * accepts exactly "true" or "false". Inside this package the class name hides java.lang.Boolean,
 * so the standard type has to be written fully qualified here.
 */
package com.ralnotro.middleware.fieldtypes;

import com.ralnotro.middleware.StatusCode;
import com.ralnotro.middleware.activbase.MessageBuilder;
import com.ralnotro.middleware.activbase.MessageValidator;
import com.ralnotro.middleware.activbase.MiddlewareException;

import java.util.Arrays;

/**
 * Class representing a bool
 *
 */
public class Boolean extends BaseFieldType implements Comparable<Boolean> {
	/**
	 * Meaningful only while isInitialized is true.
	 */
	private boolean value;
	
	public static final short FIELD_TYPE = FieldTypeConsts.FIELD_TYPE_BOOLEAN;
	
	/**
	 * Boolean default constructor.
	 */
	public Boolean() {
		
	}

	
	@Override
	public short getType()
	{
		return Boolean.FIELD_TYPE;
	}
	
	/**
	 * Boolean constructor.
	 * 
	 * @param fieldType Field type to be set
	 * @throws MiddlewareException
	 */
	public Boolean(IFieldType fieldType) throws MiddlewareException {
		this();
		assign(fieldType);
	}
	
	/**
	 * Boolean constructor.
	 * 
	 * @param value Value to be set
	 * @throws MiddlewareException
	 */
	public Boolean(boolean value) throws MiddlewareException {
		this.set(value);
	}
	
	/**
	 * Returns a hash code for this field type as its value.
	 *  
	 * @return Value hash code
	 * 
	 */
	@Override
	public int hashCode()
	{
		// Does not check isInitialized, so an uninitialized instance hashes by whatever value it
		// holds.
		return value ? 1 : 0;
	}
	
	/**
	 * Compares two objects for equality.
	 * @param o Boolean to be compared
	 * @return True if both bools contain equal values, false otherwise
	 */
	@Override
	public boolean equals(Object o)
	{
		if (this == o)
			return true;
		if (o == null || o.getClass() != this.getClass())
			return false;
		return compareTo((Boolean)o) == 0;
	}
	
	/**
	 * Validates serialized length and body.
	 * @param messageValidator Message validator
	 * @param serializedBodyOffset Body offset to be validated
	 * @param serializedBodyLength Serialized body length
	 * @throws MiddlewareException
	 */
	public static void validateSerializedLengthAndBody(MessageValidator messageValidator, int[] serializedBodyOffset, int[] serializedBodyLength) throws MiddlewareException {
		// Records the position before the value, so the length reported is the number of bytes the
		// read consumed.
		int startOffset = messageValidator.getOffset();
		if (serializedBodyOffset != null) {
			serializedBodyOffset[0] = startOffset;
		}
		// A throwaway instance runs the real read and range check; only the offsets are kept.
		Boolean bool = new Boolean();
		bool.deserialize(messageValidator, 0xffffffffL);
		if (serializedBodyLength != null) {
			serializedBodyLength[0] = messageValidator.getOffset() - startOffset;
		}
	}
	
	@Override
	public void deserializeLengthAndBody(MessageValidator messageValidator, long maxSerializedBodyLength) throws MiddlewareException  {
		// A boolean has no length prefix, so reading length and body is the same as reading the
		// value.
		deserialize(messageValidator, maxSerializedBodyLength);
	}

	@Override
	public void deserializeLengthAndBody(MessageValidator messageValidator) throws MiddlewareException {
		deserializeLengthAndBody(messageValidator, 0xffffffffL);
	}

	/**
	 * Deserializes a message.
	 * 
	 * @param messageValidator Object implementing validations on messages
	 * @param maxSerializedBodyLength Max serialized length of field body
	 * @throws MiddlewareException
	 */
	@Override
	public void deserialize(MessageValidator messageValidator, long maxSerializedBodyLength) throws MiddlewareException {
		// 0xffffffff means no limit; any other limit must be exactly 1, so a limit of 2 is
		// rejected as well.
		if (0xffffffffL != maxSerializedBodyLength && maxSerializedBodyLength != getMaxSerializedBodyLength())
			throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_PARAMETER);
		set(messageValidator.validateBoolean());
	}
	
	/**
	 * Gets max serialized body length.
	 *
	 * @return Max serialized body length for this data
	 */
	@SuppressWarnings("static-method")
	private long getMaxSerializedBodyLength() {
		return 1;
	}
	
	/**
	 * Sets value.
	 * 
	 * @param value Value to set
	 * @throws MiddlewareException
	 */
	public void set(boolean value) throws MiddlewareException {
		this.value = value;
		// Marking the field initialized is what makes serialize, compareTo and toString treat the
		// value as present.
		this.isInitialized = true;
	}
	
	/**
	 * Gets value.
	 * 
	 * @return Value to get
	 */
	public boolean getValue() {
		return value;
	}
	
	/**
	 * Returns the string representation of the value.
	 * 
	 * @return String representation of the value
	 */
	@Override
	public String toString() {
		if (!isInitialized()) {
			return "[NotInitialized]"; //$NON-NLS-1$
		}
		return value ? "true" : "false"; //$NON-NLS-1$ //$NON-NLS-2$
	}
	
	@Override
	public void assign(IFieldType fieldType) throws MiddlewareException {
		if (fieldType == this) {
			return;
		}

		if (getType() != fieldType.getType()) {
			throw new MiddlewareException(StatusCode.STATUS_CODE_MISMATCH);
		}

		Boolean assignFrom = (Boolean)fieldType;
		// An uninitialized source resets the target instead of copying a stale value.
		if (assignFrom.isInitialized) {
			set(assignFrom.value);
		}
		else {
			reset();
		}
	}
	
	@Override
	public int compareTo(Boolean rhs) {
		int result = 0;
		if (!isInitialized()) {
			result =  rhs.isInitialized() ? -1 : 0;
		}
		else if (!rhs.isInitialized()) {
			result = 1;
		}
		else {
			// false sorts before true; an uninitialized value sorts before both.
			result =  value == rhs.value ? 0 : (value ? 1 : -1);
		}
		return result;
	}
	
	@Override
	public void fromString(MessageValidator messageValidator) throws MiddlewareException {
		byte[] copyBufferTrue;
		byte[] copyBufferFalse;
		// The whole message length picks the candidate word, so only exact, case-sensitive "true"
		// or "false" passes. For example, " true" has length 5, is checked against "false" and
		// fails.
		switch( messageValidator.getLength() ) {
		case 4: // "true".length()
			copyBufferTrue = new byte[4];
			messageValidator.validateBytesCopy(4, copyBufferTrue, 0);
			if (Arrays.equals(copyBufferTrue, "true".getBytes())) { //$NON-NLS-1$
				set(true);
				return;
			}
			else {
				// invalid value
				throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_FORMAT);
			}
		case 5: // "false".length()
			copyBufferFalse = new byte[5];
			messageValidator.validateBytesCopy(5, copyBufferFalse, 0);
			if (Arrays.equals(copyBufferFalse, "false".getBytes())) { //$NON-NLS-1$
				set(false);
				return;
			}
			else {
				// invalid value
				throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_FORMAT);
			}
		default:
			throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_FORMAT);
		}
	}
	
	@Override
	public String getFromStringFormat() {
		// Describes the two spellings that fromString accepts.
		return "true|false"; //$NON-NLS-1$
	}

	@Override
	public long getSerializedLength() {
		// Always 1 when set, since no length prefix is written.
		return isInitialized() ? getMaxSerializedBodyLength() : 0;
	}
	
	@Override
	public void serialize(MessageBuilder messageBuilder, long maxSerializedBodyLength) throws MiddlewareException {
		if (!isInitialized()) {
			throw new MiddlewareException(StatusCode.STATUS_CODE_NOT_INITIALIZED);
		}
		
		long serializedBodyLength = getMaxSerializedBodyLength();
		// Applies the same limit rule as deserialize, so both directions accept the same maximums.
		if (0xffffffffL != maxSerializedBodyLength && serializedBodyLength != maxSerializedBodyLength) {
			throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_PARAMETER);
		}
		
		messageBuilder.appendBoolean(value);
	}
	
	public void serializeLengthAndBody(MessageBuilder messageBuilder, long maxSerializedBodyLength) throws MiddlewareException {
		// With no length prefix, this writes the same bytes as serialize.
		serialize(messageBuilder, maxSerializedBodyLength);
	}
	
	@Override
	public void serializeLengthAndBody(MessageBuilder messageBuilder) throws MiddlewareException {
		serializeLengthAndBody(messageBuilder, 0xffffffffL);
	}
}
