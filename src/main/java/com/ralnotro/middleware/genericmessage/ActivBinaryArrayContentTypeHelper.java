/*
 * Maps an initialized BinaryArray to the binary-array content type and an uninitialized one to the
 * undefined-field type, so the base serializer writes nothing for it.
 */
package com.ralnotro.middleware.genericmessage;

import com.ralnotro.middleware.activbase.ContentType;
import com.ralnotro.middleware.activbase.MessageValidator;
import com.ralnotro.middleware.activbase.MiddlewareException;
import com.ralnotro.middleware.fieldtypes.BaseFieldType;
import com.ralnotro.middleware.fieldtypes.BinaryArray;

class ActivBinaryArrayContentTypeHelper<T> extends ActivFieldTypeContentTypeHelper<BinaryArray> {

	@Override
	public ContentType getContentType(BaseFieldType value) {
        if (value.isInitialized())
            return ContentType.CONTENT_TYPE_BINARY_ARRAY;
        return ContentType.CONTENT_TYPE_UNDEFINED_FIELD;

	}

	@Override
	public BaseFieldType deserialize(MessageValidator messageValidator, ContentType contentType, int numberOfBytes) throws MiddlewareException {
		// A fresh empty BinaryArray is handed to the base, which leaves it unread when the field
		// is undefined.
		BinaryArray value = new BinaryArray();
		return deserialize(messageValidator, contentType, numberOfBytes, value);
	}

}
