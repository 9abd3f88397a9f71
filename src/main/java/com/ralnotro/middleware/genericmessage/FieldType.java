package com.ralnotro.middleware.genericmessage;

/**
 * Selects the content type helper a Field constructor installs; each constant has its own case
 * there.
 */
public enum FieldType {
    UINT8,
    UINT16,
    UINT32,
    UINT64,

    INT8,
    INT16,
    INT32,
    INT64,

    BOOLEAN,

    STRING,
    UUID,
    ADDRESS,
    DOUBLE,

    ACTIV_BINARY_ARRAY,
    ACTIV_BINARY_STRING,
    ACTIV_BLOB,
    ACTIV_BOOLEAN,
    ACTIV_CRC_BLOB,
    ACTIV_DATE,
    ACTIV_DATE_TIME,
    ACTIV_RATIONAL,
    ACTIV_SINT,
    ACTIV_TEXT_ARRAY,
    ACTIV_TEXT_STRING,
    ACTIV_TIME,
    ACTIV_TRATIONAL,
    ACTIV_UINT

}
