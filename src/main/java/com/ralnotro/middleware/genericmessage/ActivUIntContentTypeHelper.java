package com.ralnotro.middleware.genericmessage;

import com.ralnotro.middleware.activbase.ContentType;
import com.ralnotro.middleware.activbase.MessageValidator;
import com.ralnotro.middleware.activbase.MiddlewareException;
import com.ralnotro.middleware.fieldtypes.BaseFieldType;
import com.ralnotro.middleware.fieldtypes.UInt;

/**
 * Content type helper for UInt fields, registered by Field for ACTIV_UINT.
 */
class ActivUIntContentTypeHelper<T> extends ActivFieldTypeContentTypeHelper<UInt> {

    @Override
    public ContentType getContentType(BaseFieldType value) {
        // An uninitialized value is written as an undefined field rather than as a uint.
        if (value.isInitialized()){
            return ContentType.CONTENT_TYPE_ACTIV_UINT;
        }else{
            return ContentType.CONTENT_TYPE_UNDEFINED_FIELD;
        }
    }

    @Override
    public BaseFieldType deserialize(MessageValidator messageValidator, ContentType contentType, int numberOfBytes) throws MiddlewareException {
        // Every call passes a new UInt to the inherited four-argument deserialize.
        UInt value = new UInt();
        return deserialize(messageValidator, contentType, numberOfBytes, value);
    }
}
