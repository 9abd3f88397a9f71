/*
 * Reads this process's host name and process id once, in the constructor, and keeps them in final
 * fields for the getters. serializeGeneric writes both as one generic message through
 * MessageReference.serialize. It passes the static id-to-field map together with a reference
 * pairing each field with its value. The host name goes under field id 0 as a mandatory string and
 * the process id under id 1 as a mandatory UINT32.
 */
package com.ralnotro.middleware.service;

import com.ralnotro.middleware.activbase.MessageBuilder;
import com.ralnotro.middleware.activbase.MiddlewareException;
import com.ralnotro.middleware.genericmessage.Field;
import com.ralnotro.middleware.genericmessage.FieldTraits;
import com.ralnotro.middleware.genericmessage.FieldType;
import com.ralnotro.middleware.genericmessage.MessageReference;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;

/**
 * Host name and process id of this process.
 */
public class SystemInfo {
    /**
     * Host name field of the generic message.
     */
    public static final Field<String> HOST_NAME_FIELD = new Field<String>((short)0, FieldType.STRING, FieldTraits.MandatoryTraits);

    /**
     * Process id field of the generic message.
     */
    public static final Field<Long> PROCESS_ID_FIELD = new Field<Long>((short)1, FieldType.UINT32, FieldTraits.MandatoryTraits);

    /**
     * Indexes both fields by id for MessageReference.serialize; it is filled once in the static
     * initializer and shared by every instance.
     */
    private static final Map<Short, Field> fieldsMap = new HashMap<Short, Field>();

    static {
        fieldsMap.put(HOST_NAME_FIELD.getFieldId(), HOST_NAME_FIELD);
        fieldsMap.put(PROCESS_ID_FIELD.getFieldId(), PROCESS_ID_FIELD);
    }

    private final String hostName;
    private final long processId;

    /**
     * Takes the host name and process id of this process; the host name is empty when the local
     * host cannot be resolved.
     */
    public SystemInfo() {
        String name;
        try {
            name = InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            // An empty host name stands for an unresolvable local host, so construction never
            // fails on the name lookup.
            name = "";
        }
        hostName = name;
        // The pid of the running JVM process, held as a long and written to a UINT32 field.
        processId = ProcessHandle.current().pid();
    }

    /**
     * Gets the host name.
     *
     * @return Host name of this process
     */
    public String getHostName() {
        return hostName;
    }

    /**
     * Gets the process id.
     *
     * @return Process id of this process
     */
    public long getProcessId() {
        return processId;
    }

    /**
     * Writes the host name and process id as a generic message.
     *
     * @param messageBuilder Message builder
     * @throws MiddlewareException
     */
    public void serializeGeneric(MessageBuilder messageBuilder) throws MiddlewareException {
        MessageReference.serialize(messageBuilder, fieldsMap,
                new Field.Reference<String>(HOST_NAME_FIELD, hostName),
                new Field.Reference<Long>(PROCESS_ID_FIELD, processId));
    }
}
