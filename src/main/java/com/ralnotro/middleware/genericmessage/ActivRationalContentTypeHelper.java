/*
 * Reports the rational content type for initialized values and the undefined-field type otherwise,
 * pairing with the base serializer, which writes nothing for uninitialized values.
 */
package com.ralnotro.middleware.genericmessage;

import com.ralnotro.middleware.activbase.ContentType;
import com.ralnotro.middleware.activbase.MessageValidator;
import com.ralnotro.middleware.activbase.MiddlewareException;
import com.ralnotro.middleware.fieldtypes.BaseFieldType;
import com.ralnotro.middleware.fieldtypes.Rational;

class ActivRationalContentTypeHelper<T> extends ActivFieldTypeContentTypeHelper<Rational> {

	@Override
	public ContentType getContentType(BaseFieldType value) {
        if (value.isInitialized())
            return ContentType.CONTENT_TYPE_RATIONAL;
        return ContentType.CONTENT_TYPE_UNDEFINED_FIELD;
	}

	@Override
	public BaseFieldType deserialize(MessageValidator messageValidator, ContentType contentType, int numberOfBytes) throws MiddlewareException {
		// A new Rational is filled by the base deserializer, or returned empty for an undefined
		// field.
		Rational value = new Rational();
		return deserialize(messageValidator, contentType, numberOfBytes, value);
	}


}
