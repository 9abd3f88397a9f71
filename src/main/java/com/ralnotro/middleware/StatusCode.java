/*
 * Lists the middleware's result codes. Each code travels on the wire as its ordinal in one byte,
 * so reordering or inserting constants changes what codes already sent mean. For example,
 * STATUS_CODE_SUCCESS is 0, STATUS_CODE_INVALID_FORMAT is 3 and STATUS_CODE_INTERRUPTED is 15.
 */
package com.ralnotro.middleware;

/**
 * Result codes of the middleware. The code of each constant is carried in one byte on the wire.
 */
public enum StatusCode {
    STATUS_CODE_SUCCESS,
    STATUS_CODE_FAILURE,
    STATUS_CODE_INVALID_PARAMETER,
    STATUS_CODE_INVALID_FORMAT,
    STATUS_CODE_INVALID_LENGTH,
    STATUS_CODE_INVALID_FIELD_TYPE,
    STATUS_CODE_INVALID_VERSION,
    STATUS_CODE_NOT_INITIALIZED,
    STATUS_CODE_NOT_FOUND,
    STATUS_CODE_NOT_SUPPORTED,
    STATUS_CODE_MISMATCH,
    STATUS_CODE_MISSING_FIELDS,
    STATUS_CODE_UNDEFINED_FIELD,
    STATUS_CODE_UNRECOGNIZED,
    STATUS_CODE_BUFFER_OVERFLOW,
    STATUS_CODE_INTERRUPTED;

    /**
     * Cached once, because values() returns a new copy of the array on every call.
     */
    private static final StatusCode[] codeToStatusCode = values();

    /**
     * @return the one-byte code of this status
     */
    public byte getCode() {
        return (byte) ordinal();
    }

    /**
     * @param id the code read from the wire
     * @return the status with that code, STATUS_CODE_UNRECOGNIZED for an unknown code
     */
    public static StatusCode idToStatusCode(int id) {
        // For example, id 2 gives STATUS_CODE_INVALID_PARAMETER, while -1 or 16 (one past the last
        // ordinal) gives STATUS_CODE_UNRECOGNIZED instead of throwing.
        return (id >= 0 && id < codeToStatusCode.length) ? codeToStatusCode[id] : STATUS_CODE_UNRECOGNIZED;
    }
}
