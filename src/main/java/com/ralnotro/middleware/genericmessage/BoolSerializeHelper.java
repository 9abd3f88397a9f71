package com.ralnotro.middleware.genericmessage;

import com.ralnotro.middleware.activbase.MessageValidator;
import com.ralnotro.middleware.activbase.MiddlewareException;

class BoolSerializeHelper {
    /**
     * An unknown bool field is skipped without reading any body bytes.
     */
    public static void validateUnknown(MessageValidator messageValidator, byte fieldHeader) throws MiddlewareException {
    }
}
