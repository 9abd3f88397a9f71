package com.ralnotro.middleware.genericmessage;

import com.ralnotro.middleware.genericmessage.contenttypehelpers.AddressContentTypeHelper;
import com.ralnotro.middleware.genericmessage.contenttypehelpers.BooleanContentTypeHelper;
import com.ralnotro.middleware.genericmessage.contenttypehelpers.DoubleContentTypeHelper;
import com.ralnotro.middleware.genericmessage.contenttypehelpers.Int16ContentTypeHelper;
import com.ralnotro.middleware.genericmessage.contenttypehelpers.Int32ContentTypeHelper;
import com.ralnotro.middleware.genericmessage.contenttypehelpers.Int64ContentTypeHelper;
import com.ralnotro.middleware.genericmessage.contenttypehelpers.Int8ContentTypeHelper;
import com.ralnotro.middleware.genericmessage.contenttypehelpers.StringContentTypeHelper;
import com.ralnotro.middleware.genericmessage.contenttypehelpers.UInt16ContentTypeHelper;
import com.ralnotro.middleware.genericmessage.contenttypehelpers.UInt32ContentTypeHelper;
import com.ralnotro.middleware.genericmessage.contenttypehelpers.UInt64ContentTypeHelper;
import com.ralnotro.middleware.genericmessage.contenttypehelpers.UInt8ContentTypeHelper;
import com.ralnotro.middleware.genericmessage.contenttypehelpers.UuidContentTypeHelper;

/**
 * A field definition: id, presence traits, content type helper, and a default value kept only for
 * defaulted optional fields.
 */
public class Field<T> {

    /**
     * Binds a field definition to a value; the one-argument form starts with a null value.
     */
    public static class Reference<T> extends FieldContainer<T> {
        public Reference(Field field, T value) {
            super(field, value);
        }
        public Reference(Field field) {
            super(field, null);
        }
    }

    /**
     * The helper is chosen from fieldType; a null fieldType throws NullPointerException at the
     * switch.
     */
    public Field(short fieldId, FieldType fieldType, FieldTraits traits, T defaultValue) {
        this.fieldId = fieldId;
        this.traits = traits;
        switch (fieldType){
            case UINT8:
                contentTypeHelper = new UInt8ContentTypeHelper<T>();
                break;
            case UINT16:
                contentTypeHelper = new UInt16ContentTypeHelper<T>();
                break;
            case UINT32:
                contentTypeHelper = new UInt32ContentTypeHelper<T>();
                break;
            case UINT64:
                contentTypeHelper = new UInt64ContentTypeHelper<T>();
                break;
            case INT8:
                contentTypeHelper = new Int8ContentTypeHelper<T>();
                break;
            case INT16:
                contentTypeHelper = new Int16ContentTypeHelper<T>();
                break;
            case INT32:
                contentTypeHelper = new Int32ContentTypeHelper<T>();
                break;
            case INT64:
                contentTypeHelper = new Int64ContentTypeHelper<T>();
                break;
            case BOOLEAN:
                contentTypeHelper = new BooleanContentTypeHelper<T>();
                break;
            case  STRING:
                contentTypeHelper = new StringContentTypeHelper<T>();
                break;
            case UUID:
                contentTypeHelper = new UuidContentTypeHelper<T>();
                break;
            case ADDRESS:
                contentTypeHelper = new AddressContentTypeHelper<T>();
                break;
            case DOUBLE:
                contentTypeHelper = new DoubleContentTypeHelper<T>();
                break;
            case ACTIV_BINARY_ARRAY:
                contentTypeHelper = new ActivBinaryArrayContentTypeHelper<T>();
                break;
            case ACTIV_BINARY_STRING:
                contentTypeHelper = new ActivBinaryStringContentTypeHelper<T>();
                break;
            case ACTIV_BLOB:
                contentTypeHelper = new ActivBlobContentTypeHelper<T>();
                break;
            case ACTIV_BOOLEAN:
                contentTypeHelper = new ActivBooleanContentTypeHelper<T>();
                break;
            case ACTIV_CRC_BLOB:
                contentTypeHelper = new ActivCrcBlobContentTypeHelper<T>();
                break;
            case ACTIV_DATE:
                contentTypeHelper = new ActivDateContentTypeHelper<T>();
                break;
            case ACTIV_DATE_TIME:
                contentTypeHelper = new ActivDateTimeContentTypeHelper<T>();
                break;
            case ACTIV_RATIONAL:
                contentTypeHelper = new ActivRationalContentTypeHelper<T>();
                break;
            case ACTIV_SINT:
                contentTypeHelper = new ActivSIntContentTypeHelper<T>();
                break;
            case ACTIV_TEXT_ARRAY:
                contentTypeHelper = new ActivTextArrayContentTypeHelper<T>();
                break;
            case ACTIV_TEXT_STRING:
                contentTypeHelper = new ActivTextStringContentTypeHelper<T>();
                break;
            case ACTIV_TIME:
                contentTypeHelper = new ActivTimeContentTypeHelper<T>();
                break;
            case ACTIV_TRATIONAL:
                contentTypeHelper = new ActivTRationalContentTypeHelper<T>();
                break;
            case ACTIV_UINT:
                contentTypeHelper = new ActivUIntContentTypeHelper<T>();
                break;
            // Every current FieldType constant has a case, so a null helper results only from a
            // constant added without one.
            default:
                contentTypeHelper = null;
                break;
        }

        // Ensure we are not storing a default value which should not be used.
        switch (traits){
            // Only defaulted optional fields keep their default value; MessageStorage substitutes
            // it when the field is absent.
            case DefaultedOptionalTraits:
                this.defaultValue = defaultValue;
                break;

            default:
                // With assertions disabled, a default passed for other traits is dropped rather
                // than rejected.
                assert defaultValue == null;
                this.defaultValue = null;
                break;
        }

    }

    /**
     * Passes a null default, which is valid for every traits value.
     */
    public Field(short fieldId, FieldType fieldType, FieldTraits traits) {
        this(fieldId, fieldType, traits, null);
    }

    /**
     * Uses the caller's helper as given instead of choosing one from a FieldType; the same default
     * rule applies.
     */
    public Field(short fieldId, ContentTypeHelper contentTypeHelper, FieldTraits traits, T defaultValue){
        this.fieldId = fieldId;
        this.traits = traits;
        this.contentTypeHelper = contentTypeHelper;

        // Ensure we are not storing a default value which should not be used.
        switch (traits){
            case DefaultedOptionalTraits:
                this.defaultValue = defaultValue;
                break;

            default:
                assert defaultValue == null;
                this.defaultValue = null;
                break;
        }

    }
    public Field(short fieldId, ContentTypeHelper contentTypeHelper, FieldTraits traits){
        this(fieldId, contentTypeHelper, traits, null);
    }

    public short getFieldId() {
        return fieldId;
    }

    public FieldTraits getTraits() {
        return traits;
    }

    public ContentTypeHelper<T> getContentTypeHelper() {
        return contentTypeHelper;
    }

    public T getDefaultValue() {
        return defaultValue;
    }

    /**
     * None of these is ever reassigned, so a Field keeps its id, traits, helper and default for
     * its lifetime.
     */
    private final short            fieldId;
    private final FieldTraits      traits;
    private final ContentTypeHelper    contentTypeHelper;
    private final T                defaultValue;

}
