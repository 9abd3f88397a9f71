/*
 * Skips fields whose body is a defined field type. It creates an empty value of that type, lets
 * the value read its own length and body from the validator, and then drops it. Only the field
 * type id decides which class reads the bytes, so the ids listed in createFieldType set which
 * types can be skipped. Any other id ends validation with a MiddlewareException. Undefined field
 * types have no body, so nothing is read for them.
 */
package com.ralnotro.middleware.genericmessage;

import com.ralnotro.middleware.StatusCode;
import com.ralnotro.middleware.activbase.MessageValidator;
import com.ralnotro.middleware.activbase.MiddlewareException;
import com.ralnotro.middleware.fieldtypes.BaseFieldType;
import com.ralnotro.middleware.fieldtypes.BinaryArray;
import com.ralnotro.middleware.fieldtypes.BinaryString;
import com.ralnotro.middleware.fieldtypes.Blob;
import com.ralnotro.middleware.fieldtypes.CrcBlob;
import com.ralnotro.middleware.fieldtypes.Date;
import com.ralnotro.middleware.fieldtypes.DateTime;
import com.ralnotro.middleware.fieldtypes.FieldTypeConsts;
import com.ralnotro.middleware.fieldtypes.Rational;
import com.ralnotro.middleware.fieldtypes.SInt;
import com.ralnotro.middleware.fieldtypes.TRational;
import com.ralnotro.middleware.fieldtypes.TextArray;
import com.ralnotro.middleware.fieldtypes.TextString;
import com.ralnotro.middleware.fieldtypes.Time;
import com.ralnotro.middleware.fieldtypes.UInt;

class FieldTypeSerializeHelper
{
    /**
     * Skips a defined field type by reading its length and body into a new value of the type the
     * id names.
     */
    public static void validateUnknownDefined(MessageValidator messageValidator, short fieldType, byte fieldHeader) throws MiddlewareException
    {
        // The header byte is not used here; the type object decides how many bytes to consume, and
        // any exception it throws reaches the caller.
        createFieldType(fieldType).deserializeLengthAndBody(messageValidator);
    }

    /**
     * An undefined field (an uninitialized field type) has no body, so nothing is read.
     */
    public static void validateUnknownUndefined(MessageValidator messageValidator, byte fieldHeader) throws MiddlewareException
    {
    }

    /**
     * A fresh object is made on each call, so nothing read is kept between skips.
     */
    private static BaseFieldType createFieldType(short fieldType) throws MiddlewareException
    {
        switch (fieldType)
        {
            case FieldTypeConsts.FIELD_TYPE_DATE:
                return new Date();
            case FieldTypeConsts.FIELD_TYPE_TIME:
                return new Time();
            case FieldTypeConsts.FIELD_TYPE_DATE_TIME:
                return new DateTime();
            case FieldTypeConsts.FIELD_TYPE_SINT:
                return new SInt();
            case FieldTypeConsts.FIELD_TYPE_UINT:
                return new UInt();
            case FieldTypeConsts.FIELD_TYPE_RATIONAL:
                return new Rational();
            case FieldTypeConsts.FIELD_TYPE_TRATIONAL:
                return new TRational();
            case FieldTypeConsts.FIELD_TYPE_TEXT_STRING:
                return new TextString();
            case FieldTypeConsts.FIELD_TYPE_TEXT_ARRAY:
                return new TextArray();
            case FieldTypeConsts.FIELD_TYPE_BINARY_STRING:
                return new BinaryString();
            case FieldTypeConsts.FIELD_TYPE_BINARY_ARRAY:
                return new BinaryArray();
            case FieldTypeConsts.FIELD_TYPE_BLOB:
                return new Blob();
            case FieldTypeConsts.FIELD_TYPE_CRC_BLOB:
                return new CrcBlob();
            case FieldTypeConsts.FIELD_TYPE_BOOLEAN:
                // Written fully qualified because Boolean alone would mean java.lang.Boolean.
                return new com.ralnotro.middleware.fieldtypes.Boolean();
            default:
                // An id that is not listed cannot be skipped, since nothing here knows how long
                // its body is.
                throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_FIELD_TYPE);
        }
    }
}
