package com.ralnotro.middleware.genericmessage;

import com.ralnotro.middleware.activbase.ContentType;
import com.ralnotro.middleware.activbase.MessageValidator;
import com.ralnotro.middleware.activbase.MiddlewareException;
import com.ralnotro.middleware.fieldtypes.BaseFieldType;
import com.ralnotro.middleware.fieldtypes.TextString;

/**
 * Content type helper for TextString fields, registered by Field for ACTIV_TEXT_STRING.
 */
class ActivTextStringContentTypeHelper<T> extends ActivFieldTypeContentTypeHelper<TextString> {

    @Override
    public ContentType getContentType(BaseFieldType value) {
        // An uninitialized value is written as an undefined field rather than as a text string.
        if (value.isInitialized()){
            return ContentType.CONTENT_TYPE_TEXT_STRING;
        }else{
            return ContentType.CONTENT_TYPE_UNDEFINED_FIELD;
        }
    }

    @Override
    public BaseFieldType deserialize(MessageValidator messageValidator, ContentType contentType, int numberOfBytes) throws MiddlewareException {
        // Every call passes a new TextString to the inherited four-argument deserialize.
        TextString value = new TextString();
        return deserialize(messageValidator, contentType, numberOfBytes, value);
    }
}
