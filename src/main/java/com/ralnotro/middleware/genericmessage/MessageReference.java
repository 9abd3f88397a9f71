package com.ralnotro.middleware.genericmessage;

import com.ralnotro.middleware.activbase.MessageBuilder;
import com.ralnotro.middleware.activbase.MiddlewareException;

import java.util.Map;

public class MessageReference {

    /**
     * Writes fs.length as the field count, then each container's id, header and body in argument
     * order.
     */
    public static void serialize(MessageBuilder messageBuilder, Map<Short, Field> fieldsMap, FieldContainer... fs) throws MiddlewareException {
        // Locks fieldsMap, the same lock MessageStorage.deserialize holds while decoding.
        synchronized (fieldsMap){

            MessageBase.serializeMessageHeader(messageBuilder, (short)fs.length);
            for (FieldContainer f : fs){
                serializeField(messageBuilder, f);
            }
        }
    }

   private static void serializeField(MessageBuilder messageBuilder, FieldContainer fieldContainer) throws MiddlewareException {
        fieldContainer.serializeFieldIdHeaderBody(messageBuilder);
    }

}
