/*
 * Base for content-type helpers that leave the wire format to the field value itself. Serialize
 * writes length and body only for initialized values. Deserialize fills a caller-supplied empty
 * value unless the content type marks an undefined field.
 */
package com.ralnotro.middleware.genericmessage;

import com.ralnotro.middleware.activbase.ContentType;
import com.ralnotro.middleware.activbase.MessageBuilder;
import com.ralnotro.middleware.activbase.MessageValidator;
import com.ralnotro.middleware.activbase.MiddlewareException;
import com.ralnotro.middleware.fieldtypes.BaseFieldType;

abstract class ActivFieldTypeContentTypeHelper<T extends BaseFieldType> implements ContentTypeHelper<BaseFieldType> {

	@Override
	public int getLengthLength(BaseFieldType t) {
		return 1;
	}
	
	@Override
	public void serialize(MessageBuilder messageBuilder, int numberOfBytes, BaseFieldType value) throws MiddlewareException {
		if (value.isInitialized())
			value.serializeLengthAndBody(messageBuilder);
	}

	public BaseFieldType deserialize(MessageValidator messageValidator, ContentType contentType, int numberOfBytes, BaseFieldType value) throws MiddlewareException {
   		// Subclasses report the undefined-field type only for uninitialized values, and serialize
   		// writes nothing for those, so nothing is read here and the value comes back as
   		// constructed.
   		if (ContentType.CONTENT_TYPE_UNDEFINED_FIELD != contentType)
   			value.deserializeLengthAndBody(messageValidator);

   		return value;

	}

}
