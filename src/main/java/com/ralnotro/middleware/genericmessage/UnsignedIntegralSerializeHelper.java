/*
 * Gives the unsigned integral content type its own skip entry point while sharing one
 * implementation with the signed case, so any change to how signed bodies are skipped also applies
 * here.
 */
package com.ralnotro.middleware.genericmessage;

import com.ralnotro.middleware.activbase.MessageValidator;
import com.ralnotro.middleware.activbase.MiddlewareException;

class UnsignedIntegralSerializeHelper
{
    /**
     * The body is the integral alone, as wide as the header's length bits say; signed and
     * unsigned integrals are skipped alike.
     */
    public static void validateUnknown(MessageValidator messageValidator, byte fieldHeader) throws MiddlewareException
    {
        SignedIntegralSerializeHelper.validateUnknown(messageValidator, fieldHeader);
    }
}
