package com.ralnotro.middleware.genericmessage;

import com.ralnotro.middleware.activbase.ContentType;
import com.ralnotro.middleware.activbase.MessageValidator;
import com.ralnotro.middleware.activbase.MiddlewareException;
import com.ralnotro.middleware.fieldtypes.BaseFieldType;
import com.ralnotro.middleware.fieldtypes.Time;

/**
 * Content type helper for Time fields, registered by Field for ACTIV_TIME.
 */
class ActivTimeContentTypeHelper<T> extends ActivFieldTypeContentTypeHelper<Time> {

    @Override
    public ContentType getContentType(BaseFieldType value) {
        // An uninitialized value is written as an undefined field rather than as a time.
        if (value.isInitialized()){
            return ContentType.CONTENT_TYPE_TIME;
        }else{
            return ContentType.CONTENT_TYPE_UNDEFINED_FIELD;
        }
    }

    @Override
    public BaseFieldType deserialize(MessageValidator messageValidator, ContentType contentType, int numberOfBytes) throws MiddlewareException {
        // Every call passes a new Time to the inherited four-argument deserialize.
        Time value = new Time();
        return deserialize(messageValidator, contentType, numberOfBytes, value);
    }
}
