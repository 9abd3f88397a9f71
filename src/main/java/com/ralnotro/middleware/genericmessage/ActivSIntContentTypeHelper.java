/*
 * Gives initialized SInt values the signed-integer content type and uninitialized ones the
 * undefined-field type, so the base writes no body for them.
 */
package com.ralnotro.middleware.genericmessage;

import com.ralnotro.middleware.activbase.ContentType;
import com.ralnotro.middleware.activbase.MessageValidator;
import com.ralnotro.middleware.activbase.MiddlewareException;
import com.ralnotro.middleware.fieldtypes.BaseFieldType;
import com.ralnotro.middleware.fieldtypes.SInt;

class ActivSIntContentTypeHelper<T> extends ActivFieldTypeContentTypeHelper<SInt> {

	@Override
	public ContentType getContentType(BaseFieldType value) {
        if (value.isInitialized())
            return ContentType.CONTENT_TYPE_SINT;
        return ContentType.CONTENT_TYPE_UNDEFINED_FIELD;

	}

	@Override
	public BaseFieldType deserialize(MessageValidator messageValidator, ContentType contentType, int numberOfBytes) throws MiddlewareException {
		// An empty SInt is passed to the base, which reads into it only for a defined content
		// type.
		SInt value = new SInt();
		return deserialize(messageValidator, contentType, numberOfBytes, value);
	}


}
