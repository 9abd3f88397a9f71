package com.ralnotro.middleware.fieldtypes;

/** Defines currently supported field types */
public class FieldTypeConsts
{
	/** Date field */
	public static final short FIELD_TYPE_DATE = (short)0;
	/** Time field */
	public static final short FIELD_TYPE_TIME = (short)1;
	/** Date-Time field */
	public static final short FIELD_TYPE_DATE_TIME = (short)2;
	/** Signed Integer field */
	public static final short FIELD_TYPE_SINT = (short)3;
	/** Unsigned Integer field */
	public static final short FIELD_TYPE_UINT = (short)4;
	/** Rational field */
	public static final short FIELD_TYPE_RATIONAL = (short)5;
	/** Tick Rational field */
	public static final short FIELD_TYPE_TRATIONAL = (short)6;
	/** Text string field */
	public static final short FIELD_TYPE_TEXT_STRING = (short)7;
	/** Text array field */
	public static final short FIELD_TYPE_TEXT_ARRAY = (short)8;
	/** Binary string field */
	public static final short FIELD_TYPE_BINARY_STRING = (short)9;
	/** Binary array field */
	public static final short FIELD_TYPE_BINARY_ARRAY = (short)10;
	/** Blob field */
	public static final short FIELD_TYPE_BLOB = (short)11;
	/** CRC Blob field */
	public static final short FIELD_TYPE_CRC_BLOB = (short)12;
	/** Boolean field */
	public static final short FIELD_TYPE_BOOLEAN = (short)13;
	/** Number of field types */
	public static final short NUMBER_OF_FIELD_TYPES = (short)14;
}
