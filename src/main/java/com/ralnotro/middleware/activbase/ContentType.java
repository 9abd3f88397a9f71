/*
 * Names the content types of generic message fields and maps each one to and from the id written
 * in a field header. The id is the constant's ordinal, so the declaration order is the wire
 * format. There are 27 constants, ids 0 to 26. An id outside that range becomes a
 * MiddlewareException rather than a null.
 */
package com.ralnotro.middleware.activbase;

import com.ralnotro.middleware.StatusCode;

/**
 * Content type of a field in a generic message. Ids 0 to 13 are the field types, in the order of
 * FieldTypeConsts (id 4, CONTENT_TYPE_ACTIV_UINT, is the UInt field type); the other content
 * types, the plain unsigned integrals' CONTENT_TYPE_UINT among them, follow from 14.
 */
public enum ContentType {
    CONTENT_TYPE_DATE,
    CONTENT_TYPE_TIME,
    CONTENT_TYPE_DATE_TIME,
    CONTENT_TYPE_SINT,
    CONTENT_TYPE_ACTIV_UINT,
    CONTENT_TYPE_RATIONAL,
    CONTENT_TYPE_TRATIONAL,
    CONTENT_TYPE_TEXT_STRING,
    CONTENT_TYPE_TEXT_ARRAY,
    CONTENT_TYPE_BINARY_STRING,
    CONTENT_TYPE_BINARY_ARRAY,
    CONTENT_TYPE_BLOB,
    CONTENT_TYPE_CRC_BLOB,
    CONTENT_TYPE_BOOLEAN,
    CONTENT_TYPE_BITSET,
    CONTENT_TYPE_NULL_POINTER,
    CONTENT_TYPE_UINT,
    CONTENT_TYPE_INT,
    CONTENT_TYPE_BOOL,
    CONTENT_TYPE_STRING,
    CONTENT_TYPE_UNDEFINED_FIELD,
    CONTENT_TYPE_TUPLE,
    CONTENT_TYPE_SEQUENCE,
    CONTENT_TYPE_ASSOCIATIVE_SEQUENCE,
    CONTENT_TYPE_OBJECT,
    CONTENT_TYPE_MESSAGE,
    CONTENT_TYPE_DOUBLE;

    /**
     * Cached once so that fromId does not copy values() on each lookup.
     */
    private static final ContentType[] idToContentType = values();

    /**
     * @return the id written in a field header
     */
    public int getId() {
        return ordinal();
    }

    /**
     * @param id the id read from a field header
     * @return the content type with that id
     * @throws MiddlewareException STATUS_CODE_UNRECOGNIZED for an unknown id
     */
    public static ContentType fromId(int id) throws MiddlewareException {
        // For example, fromId(26) gives CONTENT_TYPE_DOUBLE, while fromId(27) and fromId(-1) both
        // throw.
        if (id < 0 || id >= idToContentType.length) {
            throw new MiddlewareException(StatusCode.STATUS_CODE_UNRECOGNIZED);
        }
        return idToContentType[id];
    }
}
