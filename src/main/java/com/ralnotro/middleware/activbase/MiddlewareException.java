/*
 * Carries a StatusCode as the outcome of a failed middleware operation, plus optional detail text
 * that is folded into the exception message.
 */
package com.ralnotro.middleware.activbase;

import com.ralnotro.middleware.StatusCode;

/**
 * Exception carrying the StatusCode of a failed middleware operation.
 */
public class MiddlewareException extends Exception {
    private static final long serialVersionUID = 1L;

    private final StatusCode statusCode;

    /**
     * @param statusCode the reason of the failure
     */
    public MiddlewareException(StatusCode statusCode) {
        this(statusCode, null);
    }

    /**
     * @param statusCode the reason of the failure
     * @param message text describing the failure
     */
    public MiddlewareException(StatusCode statusCode, String message) {
        // For example, the text reads "STATUS_CODE_NOT_FOUND: name", or just
        // "STATUS_CODE_NOT_FOUND" for a null message, so getMessage() is never null.
        super(null == message ? statusCode.toString() : statusCode + ": " + message);
        this.statusCode = statusCode;
    }

    /**
     * @return the reason of the failure
     */
    public StatusCode getStatusCode() {
        return statusCode;
    }
}
