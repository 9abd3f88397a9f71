/*
 * Walks a sequence field of unknown type without building a value, so that the validator ends just
 * past it. The header's length bits give the width of the item count. Each item is then checked
 * through its own field header by MessageBase.validateUnknownField. Runs of null elements are
 * compressed: once enough nulls in a row have been seen, a UINT16 index follows that names the
 * next non-null element.
 */
package com.ralnotro.middleware.genericmessage;

import com.ralnotro.middleware.StatusCode;
import com.ralnotro.middleware.activbase.ContentType;
import com.ralnotro.middleware.activbase.MessageHandler;
import com.ralnotro.middleware.activbase.MessageValidator;
import com.ralnotro.middleware.activbase.MiddlewareException;
import com.ralnotro.middleware.genericmessage.contenttypehelpers.SequenceContentTypeHelper;

class SequenceSerializeHelper
{
	public static void validateUnknown(MessageValidator messageValidator, byte fieldHeader) throws MiddlewareException
	{
		int numberOfItems = (int)messageValidator.validateUnsignedBinaryIntegral(FieldHeader.lengthBitsToIntegralLength(FieldHeader.length.getShifted(fieldHeader)), MessageHandler.Endian.ENDIAN_LITTLE);
		
		byte valueTypeFieldHeader;
		int numberOfConsecutiveNullElements = 0;
		for (int i = 0; i < numberOfItems; ++i)
		{
			valueTypeFieldHeader = messageValidator.validateByteCopy();
			MessageBase.validateUnknownField(messageValidator, valueTypeFieldHeader);
			
			ContentType fieldContentType = ContentType.fromId(FieldHeader.contentType.getShifted(valueTypeFieldHeader));
			
			// Only a null pointer extends the run and any other element resets it to zero, so the
			// threshold counts nulls in a row, not nulls in total.
			if (ContentType.CONTENT_TYPE_NULL_POINTER == fieldContentType)
			{
				++numberOfConsecutiveNullElements;
			}
			else
			{
				numberOfConsecutiveNullElements = 0;
			}
			
			// When the run reaches the limit, the stream holds the skip index right after that
			// null element, read as a mandatory unsigned 16-bit field.
			if (numberOfConsecutiveNullElements >= SequenceContentTypeHelper.maxNumberOfConsecutiveNullElements)
			{
				final Field.Reference<Character> nextNonNullElementIndexField = new Field.Reference<Character>(new Field((short)0, FieldType.UINT16, FieldTraits.MandatoryTraits), null);
				nextNonNullElementIndexField.deserializeFieldHeaderBody(messageValidator);
				
				// Skip the run of null elements using the serialized index; the loop's increment
				// then lands on that index, so the next non-null element is the next one read.
				final int nextNonNullElementIndex = nextNonNullElementIndexField.getValue();
				// An index behind the current position would send the loop back over items already
				// counted, so it is rejected as malformed. For example, at i=4 an index of 9 sets
				// i to 8 and the increment resumes at 9.
				if (nextNonNullElementIndex < i)
				{
					throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_FORMAT);
				}
				i = nextNonNullElementIndex - 1;
			}
		}
	}
}
