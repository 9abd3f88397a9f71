package com.ralnotro.middleware.genericmessage;

import com.ralnotro.middleware.StatusCode;
import com.ralnotro.middleware.activbase.ContentType;
import com.ralnotro.middleware.activbase.MessageBuilder;
import com.ralnotro.middleware.activbase.MessageValidator;
import com.ralnotro.middleware.activbase.MiddlewareException;
import com.ralnotro.middleware.fieldtypes.FieldTypeConsts;

import java.util.Map;

public class MessageBase {
    /**
     * Writes a zero header byte, then the field count as one unsigned byte, so only counts up to
     * 255 fit.
     */
    public static void serializeMessageHeader(MessageBuilder messageBuilder, short numberOfFields) throws MiddlewareException {
        short messageHeader = 0;
        messageBuilder.appendUByte(messageHeader);
        messageBuilder.appendUByte(numberOfFields);
    }
    /**
     * Skips a field whose id the message does not define, choosing how many bytes to consume from
     * the content type bits of its header.
     */
    public static void validateUnknownField(MessageValidator messageValidator, byte fieldHeader) throws MiddlewareException {
        ContentType contentType = ContentType.fromId(FieldHeader.contentType.getShifted(fieldHeader));

        switch (contentType){
            case CONTENT_TYPE_BITSET:
                BitSetSerializeHelper.validateUnknown(messageValidator, fieldHeader);
                break;
            case CONTENT_TYPE_NULL_POINTER:
                NullPointerSerializeHelper.validateUnknown(messageValidator, fieldHeader);
                break;
            case CONTENT_TYPE_UINT:
                UnsignedIntegralSerializeHelper.validateUnknown(messageValidator, fieldHeader);
                break;
            case CONTENT_TYPE_INT:
                SignedIntegralSerializeHelper.validateUnknown(messageValidator, fieldHeader);
                break;
            case CONTENT_TYPE_BOOL:
                BoolSerializeHelper.validateUnknown(messageValidator, fieldHeader);
                break;
            case CONTENT_TYPE_STRING:
                StringSerializeHelper.validateUnknown(messageValidator, fieldHeader);
                break;
            case CONTENT_TYPE_UNDEFINED_FIELD:
                FieldTypeSerializeHelper.validateUnknownUndefined(messageValidator, fieldHeader);
                break;
            case CONTENT_TYPE_TUPLE:
                TupleSerializeHelper.validateUnknown(messageValidator, fieldHeader);
                break;
            case CONTENT_TYPE_SEQUENCE:
                SequenceSerializeHelper.validateUnknown(messageValidator, fieldHeader);
                break;
            case CONTENT_TYPE_ASSOCIATIVE_SEQUENCE:
                AssociativeSequenceSerializeHelper.validateUnknown(messageValidator, fieldHeader);
                break;
            case CONTENT_TYPE_OBJECT:
                ObjectSerializeHelper.validateUnknown(messageValidator, fieldHeader);
                break;
            case CONTENT_TYPE_MESSAGE:
                MessageSerializeHelper.validateUnknown(messageValidator, fieldHeader);
                break;
            case CONTENT_TYPE_DOUBLE:
                DoubleSerializeHelper.validateUnknown(messageValidator, fieldHeader);
                break;
            // Unlisted content types with an id below 14 are read as defined field types; any
            // higher id is rejected as unrecognized.
            default:
                if (contentType.getId()<FieldTypeConsts.NUMBER_OF_FIELD_TYPES){

                    FieldTypeSerializeHelper.validateUnknownDefined(messageValidator, (short)contentType.getId(), fieldHeader);
                    break;
                } else
                    throw new MiddlewareException(StatusCode.STATUS_CODE_UNRECOGNIZED, "Missing initialization of some supported content types");
        }
    }

    //PROTECTED
    protected static void addField(Map<Short, Field> fieldsMap, Field field) {
        // A field sharing an id with an earlier one replaces it in the map.
        fieldsMap.put(field.getFieldId(), field);
    }

}
