package com.ralnotro.middleware.genericmessage;

import com.ralnotro.middleware.activbase.ContentType;
import com.ralnotro.middleware.activbase.MessageValidator;
import com.ralnotro.middleware.activbase.MiddlewareException;
import com.ralnotro.middleware.fieldtypes.BaseFieldType;
import com.ralnotro.middleware.fieldtypes.TextArray;

/**
 * Content type helper for TextArray fields, registered by Field for ACTIV_TEXT_ARRAY.
 */
class ActivTextArrayContentTypeHelper<T> extends ActivFieldTypeContentTypeHelper<TextArray> {

    @Override
    public ContentType getContentType(BaseFieldType value) {
        // An uninitialized value is written as an undefined field rather than as a text array.
        if (value.isInitialized()){
            return ContentType.CONTENT_TYPE_TEXT_ARRAY;
        }else{
            return ContentType.CONTENT_TYPE_UNDEFINED_FIELD;
        }
    }

    @Override
    public BaseFieldType deserialize(MessageValidator messageValidator, ContentType contentType, int numberOfBytes) throws MiddlewareException {
        // Every call passes a new TextArray to the inherited four-argument deserialize.
        TextArray value = new TextArray();
        return deserialize(messageValidator, contentType, numberOfBytes, value);
    }
}
