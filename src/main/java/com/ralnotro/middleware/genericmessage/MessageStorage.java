package com.ralnotro.middleware.genericmessage;

import com.ralnotro.middleware.StatusCode;
import com.ralnotro.middleware.activbase.MessageValidator;
import com.ralnotro.middleware.activbase.MiddlewareException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Decoded state of one message: which ids were present, defaulted or unknown, and a value
 * reference per known field.
 */
public class MessageStorage {
  private List<Short>                                unknownFieldIdList                 = new ArrayList<Short>();
  private List<Short>                                presentFieldIdList                 = new ArrayList<Short>();
  private List<Short>                                nonDefaultedOptionalFieldIdList    = new ArrayList<Short>();
  private List<Short>                                defaultedOptionalFieldIdList       = new ArrayList<Short>();
  private Map<Short, Boolean>                        presentFieldIdBitmap               = new HashMap<Short, Boolean>();
  private Map<Short, Boolean>                        mandatoryFieldIdBitmap             = new HashMap<Short, Boolean>();
  private Map<Short, Boolean>                        defaultedFieldIdBitmap             = new HashMap<Short, Boolean>();
  private Map<Short, Field.Reference>    fieldReferences                    = new HashMap<Short, Field.Reference>();

  @SuppressWarnings("unchecked")
  public void deserialize(MessageValidator messageValidator, Map<Short, Field> fieldsMap) throws MiddlewareException {

    // All declared fields are classified before reading, so the mandatory and default passes after
    // the loop see every one.
    for (Short fieldId : fieldsMap.keySet()) {
      switch (fieldsMap.get(fieldId).getTraits()) {
      case MandatoryTraits:
        mandatoryFieldIdBitmap.put(fieldId, true);
        break;

      case DefaultedOptionalTraits:
        defaultedOptionalFieldIdList.add(fieldId);
        break;

      case NonDefaultedOptionalTraits:
      default:
        nonDefaultedOptionalFieldIdList.add(fieldId);
        break;
      }
    }

    messageValidator.validateUnsignedBinaryIntegralByte(); // message header
    short numberOfFields = messageValidator.validateUnsignedBinaryIntegralByte();

    synchronized (fieldsMap) {
      for (int i = 0; i < numberOfFields; i++) {
        short id = messageValidator.validateUnsignedBinaryIntegralByte();
        byte fieldHeader = messageValidator.validateByteCopy();
        // Unknown ids are still validated so the reader moves past their body, then recorded in
        // unknownFieldIdList.
        Field field = fieldsMap.get(id);
        if (null != field) {
          Field.Reference<?> reference = new Field.Reference(field);
          reference.deserializeBody(messageValidator, fieldHeader);
          fieldReferences.put(id, reference);
          setFieldPresent(id);
          // A value taken from the message is never marked as defaulted.
          defaultedFieldIdBitmap.put(id, false);

        } else {
          MessageBase.validateUnknownField(messageValidator, fieldHeader);
          unknownFieldIdList.add(id);
        }
      }

      // Checked only after every field has been read; one missing mandatory id fails the whole
      // message.
      if (!areAllMandatoryFieldsPresent(presentFieldIdBitmap, fieldsMap)) {
        throw new MiddlewareException(StatusCode.STATUS_CODE_MISSING_FIELDS);
      }

      // Defaults fill only the defaulted optional ids that were not in the message.
      setOptionalFieldValues(fieldsMap);
    }

  }

  private boolean areAllMandatoryFieldsPresent(
      Map<Short, Boolean> presentFieldIdBitmap, Map<Short, Field> fieldsMap) {
    Boolean value;
    for (Short fieldId : mandatoryFieldIdBitmap.keySet()) {
      value = presentFieldIdBitmap.get(fieldId);
      if (value == null || value.equals(false)) {
        return false;
      }
    }
    return true;
  }

  @SuppressWarnings({ "unchecked", "unused" })
  private void setOptionalFieldValues(Map<Short, Field> fieldsMap) {
    Short id;
    int size = defaultedOptionalFieldIdList.size();
    for (int i = 0; i < size; i++) {
      id = defaultedOptionalFieldIdList.get(i);
      Boolean present = presentFieldIdBitmap.get(id);
      if (present == null || present.equals(false)) {
        Field f = fieldsMap.get(id);

        if (null != f) {
          Field.Reference reference = new Field.Reference(f, f.getDefaultValue());
          fieldReferences.put(id, reference);
          setFieldPresent(id);
          defaultedFieldIdBitmap.put(id, true);
        } else {
          assert (false);
        }
      }
    }
  }

  /**
   * A repeated id gets a single entry in presentFieldIdList, while its reference is replaced by
   * the later value.
   */
  private void setFieldPresent(short id) {
    Boolean fieldPresent = presentFieldIdBitmap.get(id);
    if (fieldPresent == null || fieldPresent == false) {
      presentFieldIdList.add(id);
    }
    presentFieldIdBitmap.put(id, true);
  }

  @SuppressWarnings({ "unchecked", "rawtypes" })
  public Object get(Field field) throws MiddlewareException {
    Boolean fieldPresent = presentFieldIdBitmap.get(field.getFieldId());
    if (fieldPresent == null || !fieldPresent) {
      throw new MiddlewareException(StatusCode.STATUS_CODE_UNDEFINED_FIELD);
    }
    Field.Reference<?> fieldReference = fieldReferences.get(field.getFieldId());
    return (fieldReference == null) ? null : fieldReference.getValue();
  }

}
