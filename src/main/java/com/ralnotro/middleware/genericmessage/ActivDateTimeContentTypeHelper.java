/*
 * Gives initialized DateTime values the date-time content type and uninitialized ones the
 * undefined-field type, so nothing is serialized for them.
 */
package com.ralnotro.middleware.genericmessage;

import com.ralnotro.middleware.activbase.ContentType;
import com.ralnotro.middleware.activbase.MessageValidator;
import com.ralnotro.middleware.activbase.MiddlewareException;
import com.ralnotro.middleware.fieldtypes.BaseFieldType;
import com.ralnotro.middleware.fieldtypes.DateTime;

class ActivDateTimeContentTypeHelper<T> extends ActivFieldTypeContentTypeHelper<DateTime> {

	@Override
	public ContentType getContentType(BaseFieldType value) {
        if (value.isInitialized())
            return ContentType.CONTENT_TYPE_DATE_TIME;
        return ContentType.CONTENT_TYPE_UNDEFINED_FIELD;
	}

	@Override
	public BaseFieldType deserialize(MessageValidator messageValidator, ContentType contentType, int numberOfBytes) throws MiddlewareException {
		// Starts from a fresh DateTime; the base reads length and body into it only when the
		// content type is defined.
		DateTime value = new DateTime();
		return deserialize(messageValidator, contentType, numberOfBytes, value);
	}


}
