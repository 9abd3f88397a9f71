/*
 * Encodes a collection as an element count followed by each element as a mandatory field with id
 * 0, and decodes that form back into a list. Each element is encoded either by a FieldType or by a
 * nested ContentTypeHelper, whichever the constructor set. Runs of nulls are compressed. After
 * maxNumberOfConsecutiveNullElements nulls in a row, a UINT16 index of the next non-null element
 * is written and the rest of the run is left out. On reading, deserialize counts nulls against the
 * same threshold and refills the skipped slots with nulls.
 */
package com.ralnotro.middleware.genericmessage.contenttypehelpers;

import com.ralnotro.middleware.StatusCode;
import com.ralnotro.middleware.activbase.ContentType;
import com.ralnotro.middleware.activbase.MessageBuilder;
import com.ralnotro.middleware.activbase.MessageHandler;
import com.ralnotro.middleware.activbase.MessageValidator;
import com.ralnotro.middleware.activbase.MiddlewareException;
import com.ralnotro.middleware.activbase.SmallestIntegralSize;
import com.ralnotro.middleware.genericmessage.ContentTypeHelper;
import com.ralnotro.middleware.genericmessage.Field;
import com.ralnotro.middleware.genericmessage.FieldTraits;
import com.ralnotro.middleware.genericmessage.FieldType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class SequenceContentTypeHelper<T> implements ContentTypeHelper<Collection<T>> {
	/**
	 * Exactly one of fieldType and contentTypeHelper is non-null, depending on the constructor
	 * used; serialize and deserialize test fieldType to pick which Field constructor wraps each
	 * element.
	 */
	private final FieldType fieldType;
	private final ContentTypeHelper<T> contentTypeHelper;
	
	public SequenceContentTypeHelper(FieldType fieldType) {
    	this.fieldType = fieldType;
    	this.contentTypeHelper = null;
    }
	
	public SequenceContentTypeHelper(ContentTypeHelper<T> contentTypeHelper) {
    	this.fieldType = null;
    	this.contentTypeHelper = contentTypeHelper;
    }
	
	@Override
	public ContentType getContentType(@SuppressWarnings("rawtypes") Collection t) {
		return ContentType.CONTENT_TYPE_SEQUENCE;
	}	
	
	@Override
	public int getLengthLength(Collection<T> sequence) {
		// The prefix width is sized for the number of elements, not for their encoded bytes.
		return SmallestIntegralSize.getSmallestIntegralSize(sequence.size());
	}	
	
	@Override
	public void serialize(MessageBuilder messageBuilder, int numberOfBytes, Collection<T> sequence) throws MiddlewareException {
		messageBuilder.appendUIntegral(sequence.size(), numberOfBytes, MessageHandler.Endian.ENDIAN_LITTLE);
		
		// The collection is copied into a list so elements can be reached by index and the loop
		// can jump past a run of nulls.
		List<T> elements = new ArrayList<T>(sequence);
		int numberOfConsecutiveNullElements = 0;
		
		for(int i = 0; i < elements.size(); ++i) {
			T o = elements.get(i);
			Field.Reference<T> field;
			
			if (fieldType != null) {
				field = new Field.Reference<>(new Field((short)0, fieldType, FieldTraits.MandatoryTraits), o);
			} else {
				field = new Field.Reference<>(new Field((short)0, contentTypeHelper, FieldTraits.MandatoryTraits), o);
			}
			
			field.serializeFieldHeaderBody(messageBuilder);
			
			if (o != null) {
				numberOfConsecutiveNullElements = 0;
			} else if (++numberOfConsecutiveNullElements >= maxNumberOfConsecutiveNullElements) {
				// a run of nulls is followed by the index of the next non-null element (the count
				// when the rest are null), and the nulls before it are not written
				int nextNonNullElementIndex = i + 1;
				while (nextNonNullElementIndex < elements.size() && elements.get(nextNonNullElementIndex) == null) {
					++nextNonNullElementIndex;
				}
				new Field.Reference<Character>(new Field((short)0, FieldType.UINT16, FieldTraits.MandatoryTraits), (char)nextNonNullElementIndex).serializeFieldHeaderBody(messageBuilder);
				// Setting i one before the next non-null element lets the loop's ++i land on it.
				// For example, [a, null, null, null, b] writes a, two nulls and then index 4, and
				// resumes at b, so the null at index 3 is never written.
				i = nextNonNullElementIndex - 1;
			}
		}
	}
	
	/**
	 * This is the number of consecutive nulls written in full before the skip index; both
	 * directions must use the same value.
	 */
	public static final int maxNumberOfConsecutiveNullElements = 2;
	
	/**
	 * deserialize fills whatever container this returns, so a subclass overriding it changes the
	 * collection type returned.
	 */
	public Collection<T> createContainer() { 
		return new ArrayList<T>();
	}
	
	@Override
	public Collection<T> deserialize(MessageValidator messageValidator, ContentType contentType, int numberOfBytes) throws MiddlewareException {
		Collection<T> value = createContainer();
		
		if (ContentType.CONTENT_TYPE_SEQUENCE == contentType) {
			int numberOfItems = (int)messageValidator.validateUnsignedBinaryIntegral(numberOfBytes, MessageHandler.Endian.ENDIAN_LITTLE);

			int numberOfConsecutiveNullElements = 0;
			int nextNonNullElementIndex = 0;
			
			for(int i = 0; i < numberOfItems; ++i) {			
				// Indices below nextNonNullElementIndex were skipped by the writer and have no
				// bytes in the message.
				if (i >= nextNonNullElementIndex) {
					Field.Reference<T> field;
					if (fieldType != null) {
						field = new Field.Reference<>(new Field((short)0, fieldType, FieldTraits.MandatoryTraits), null);
					} else {
						field = new Field.Reference<>(new Field((short)0, contentTypeHelper, FieldTraits.MandatoryTraits), null);
					}
					
					ContentType fieldContentType = field.deserializeFieldHeaderBody(messageValidator);
					value.add(field.getValue());
					
					if (fieldContentType != ContentType.CONTENT_TYPE_NULL_POINTER) {
						numberOfConsecutiveNullElements = 0;
					} else if (++numberOfConsecutiveNullElements >= maxNumberOfConsecutiveNullElements) {
						// a run of nulls is followed by the index of the next non-null element
						Field.Reference<Character> nextNonNullElementIndexField = new Field.Reference<Character>(new Field((short)0, FieldType.UINT16, FieldTraits.MandatoryTraits), null);
						nextNonNullElementIndexField.deserializeFieldHeaderBody(messageValidator);
						nextNonNullElementIndex = nextNonNullElementIndexField.getValue();
						
						// An index past the declared count cannot match any element and is
						// rejected as a format error.
						if (nextNonNullElementIndex > numberOfItems) {
							throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_FORMAT);
						}
					}
				} else {
					// This pads with nulls up to index i. In the example above, index 4 is read at
					// i = 2, slot 3 is filled here, and b is read at i = 4.
					while (value.size() <= i) {
						value.add(null);
					}
				}
			}			
			
			return value;
		} else {
			throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_FIELD_TYPE);
		}		
	}

}
