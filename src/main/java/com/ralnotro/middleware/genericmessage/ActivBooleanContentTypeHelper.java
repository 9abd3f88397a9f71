/*
 * Reports the boolean content type for initialized values and the undefined-field type otherwise,
 * pairing with the base serializer, which writes nothing for uninitialized values.
 */
package com.ralnotro.middleware.genericmessage;

import com.ralnotro.middleware.activbase.ContentType;
import com.ralnotro.middleware.activbase.MessageValidator;
import com.ralnotro.middleware.activbase.MiddlewareException;
import com.ralnotro.middleware.fieldtypes.BaseFieldType;

class ActivBooleanContentTypeHelper<T> extends ActivFieldTypeContentTypeHelper<com.ralnotro.middleware.fieldtypes.Boolean> {

	@Override
	public ContentType getContentType(BaseFieldType value) {
        if (value.isInitialized())
            return ContentType.CONTENT_TYPE_BOOLEAN;
        return ContentType.CONTENT_TYPE_UNDEFINED_FIELD;
	}

	@Override
	public BaseFieldType deserialize(MessageValidator messageValidator, ContentType contentType, int numberOfBytes) throws MiddlewareException {
		// The middleware's own Boolean field type is used here, not java.lang.Boolean; the base
		// reads into it unless the field is undefined.
		com.ralnotro.middleware.fieldtypes.Boolean value = new com.ralnotro.middleware.fieldtypes.Boolean();
		return deserialize(messageValidator, contentType, numberOfBytes, value);
	}


}
