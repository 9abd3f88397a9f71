/*
 * Tests generic messages. Fields described by Field are written by MessageReference or by hand and
 * read by MessageStorage.deserialize, which is given a map from field id to Field. Most tests
 * write one field under ID followed by NEXT holding 123456. Reading NEXT back then shows the
 * reader stepped over the earlier field exactly, whether it knew that field or not. Cases cover
 * every FieldType, null and absent optional fields, skipping unknown content, sequences, maps,
 * bitsets and SystemInfo.
 */
package com.ralnotro.middleware.genericmessage;

import com.ralnotro.middleware.StatusCode;
import com.ralnotro.middleware.activbase.ContentType;
import com.ralnotro.middleware.activbase.MessageBuilder;
import com.ralnotro.middleware.activbase.MessageValidator;
import com.ralnotro.middleware.activbase.MiddlewareException;
import com.ralnotro.middleware.activbase.Uuid;
import com.ralnotro.middleware.fieldtypes.BinaryArray;
import com.ralnotro.middleware.fieldtypes.BinaryString;
import com.ralnotro.middleware.fieldtypes.Blob;
import com.ralnotro.middleware.fieldtypes.CrcBlob;
import com.ralnotro.middleware.fieldtypes.Date;
import com.ralnotro.middleware.fieldtypes.DateTime;
import com.ralnotro.middleware.fieldtypes.Rational;
import com.ralnotro.middleware.fieldtypes.SInt;
import com.ralnotro.middleware.fieldtypes.TRational;
import com.ralnotro.middleware.fieldtypes.TextArray;
import com.ralnotro.middleware.fieldtypes.TextString;
import com.ralnotro.middleware.fieldtypes.Time;
import com.ralnotro.middleware.fieldtypes.UInt;
import com.ralnotro.middleware.genericmessage.contenttypehelpers.AssociatedSequenceContentTypeHelper;
import com.ralnotro.middleware.genericmessage.contenttypehelpers.BitsetContentTypeHelper;
import com.ralnotro.middleware.genericmessage.contenttypehelpers.SequenceContentTypeHelper;
import com.ralnotro.middleware.genericmessage.contenttypehelpers.StringContentTypeHelper;
import com.ralnotro.middleware.genericmessage.contenttypehelpers.SystemInfoContentTypeHelper;
import com.ralnotro.middleware.service.SystemInfo;
import com.ralnotro.middleware.system.Address;
import org.junit.jupiter.api.Test;

import java.util.Arrays;
import java.util.BitSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class GenericMessageTest {
    /**
     * Writes the header and body of field ID by hand, after its id byte, so tests can build
     * content such as tuples and nested messages that no Field here describes.
     */
    interface Writer {
        void write(MessageBuilder mb) throws MiddlewareException;
    }

    /**
     * NEXT is always the last field written, so getting 123456 back from it shows everything
     * before it was consumed whole.
     */
    private static final Field<Long> NEXT = new Field<>((short)1, FieldType.UINT32, FieldTraits.MandatoryTraits);
    /**
     * ID differs from NEXT's id 1 and from ids 2 and 3 used in absentAndNullFields.
     */
    private static final short ID = 9;

    private static <T> Field.Reference<T> ref(FieldType type, T value) {
        return new Field.Reference<>(new Field<T>(ID, type, FieldTraits.MandatoryTraits), value);
    }

    private static <T> Field.Reference<T> ref(ContentTypeHelper<?> helper, T value) {
        return new Field.Reference<>(new Field<T>(ID, helper, FieldTraits.MandatoryTraits), value);
    }

    private static void header(MessageBuilder mb, ContentType type, int length) throws MiddlewareException {
        // FieldHeader.create combines content type and length, and only its low eight bits are
        // written as the one-byte header.
        mb.appendUByte((short)(FieldHeader.create(type, length) & 0xff));
    }

    /** A message of body, then NEXT holding 123456, as MessageReference writes it. */
    private static MessageBuilder message(Field.Reference<?> body) throws MiddlewareException {
        MessageBuilder mb = new MessageBuilder();
        // body is written first and NEXT last.
        MessageReference.serialize(mb, new HashMap<>(), body, new Field.Reference<>(NEXT, 123456L));
        return mb;
    }

    /** A message of field ID written by body, then NEXT holding 123456. */
    private static MessageBuilder message(Writer body) throws MiddlewareException {
        MessageBuilder mb = new MessageBuilder();
        MessageBase.serializeMessageHeader(mb, (short)2);
        // The id byte is written here, so the Writer supplies only the header and body, as
        // serializeFieldHeaderBody does; NEXT is written with its id.
        mb.appendUByte(ID);
        body.write(mb);
        new Field.Reference<>(NEXT, 123456L).serializeFieldIdHeaderBody(mb);
        return mb;
    }

    private static MessageStorage read(MessageBuilder mb, Field<?>... fields) throws MiddlewareException {
        // Fields left out of the map are unknown to the reader and have to be skipped. With a
        // duplicate id the later field wins.
        Map<Short, Field> map = new HashMap<>();
        for (Field<?> f : fields) {
            map.put(f.getFieldId(), f);
        }
        MessageValidator mv = new MessageValidator(mb.getMessage(), mb.getLength());
        MessageStorage storage = new MessageStorage();
        storage.deserialize(mv, map);
        // Bytes left unread count as a failure, so a skip that stops short is caught here.
        assertTrue(mv.isEndOfMessage());
        return storage;
    }

    // runs of nulls: the one in the middle is followed by an index, the trailing one by the count
    private static final List<String> NULL_RUNS = Arrays.asList("x", null, null, null, "y", null, null);
    private static final Field.Reference<?> NULL_RUN = ref(new SequenceContentTypeHelper<String>(FieldType.STRING), NULL_RUNS);

    private static final Map<Short, String> MAP = Map.of((short)1, "one", (short)2, "two");
    /**
     * The map's keys are written as UINT8 and its values as strings.
     */
    private static final Field.Reference<?> ASSOCIATIVE = ref(new AssociatedSequenceContentTypeHelper<Short, String>(FieldType.UINT8, new StringContentTypeHelper<>()), MAP);

    /**
     * 0x8005 sets bits 0, 2 and 15, so the bitset spans two bytes.
     */
    private static final BitSet BITS = BitSet.valueOf(new long[] {0x8005L});
    private static final Field.Reference<?> BITSET = ref(new BitsetContentTypeHelper(), BITS);

    @Test
    void everyFieldTypeRoundTrips() throws Exception {
        TextString text = new TextString();
        text.set("text");
        BinaryString binary = new BinaryString();
        binary.set(new byte[] {1, 2, 3}, 0, 3);
        TextArray texts = new TextArray();
        texts.set(List.of(text, text));
        BinaryArray binaries = new BinaryArray();
        binaries.set(List.of(binary));
        Rational rational = new Rational();
        rational.set(-12345, 2);
        TRational trational = new TRational();
        trational.set(5, 1, TRational.Tick.TICK_UP);
        SInt sint = new SInt();
        sint.set(-42);
        UInt uint = new UInt();
        uint.set(300);
        Date date = new Date(2024, 2, 29);
        Time time = new Time(13, 45, 30, 250);
        byte[] data = "blob blob blob blob".getBytes();

        // There is one value per FieldType, in the order of FieldType.values(). Each must be the
        // exact Java class the reader returns for that type, because equals on boxed numbers also
        // compares the class.
        Object[] values = {(short)200, (char)60000, 4000000000L, -1L, (byte)-5, (short)-300, -70000L,
            -5000000000000L, true, "Zürich café", new Uuid(), new Address(7), 1.25,
            binaries, binary, new Blob(data, data.length), new com.ralnotro.middleware.fieldtypes.Boolean(false),
            new CrcBlob(data, data.length), date, new DateTime(date, time), rational, sint, texts, text,
            time, trational, uint};
        FieldType[] types = FieldType.values();
        // A FieldType added without a matching value fails here first.
        assertEquals(types.length, values.length);

        Map<Short, Field> map = new HashMap<>();
        Field.Reference<?>[] refs = new Field.Reference<?>[types.length];
        for (short i = 0; i < types.length; i++) {
            // Each field's id is its type's index, so every type gets its own id in one message.
            Field<Object> field = new Field<>(i, types[i], FieldTraits.MandatoryTraits);
            map.put(i, field);
            refs[i] = new Field.Reference<>(field, values[i]);
        }
        MessageBuilder mb = new MessageBuilder();
        MessageReference.serialize(mb, map, refs);
        MessageStorage storage = read(mb, map.values().toArray(new Field<?>[0]));

        for (short i = 0; i < types.length; i++) {
            Object actual = storage.get(map.get(i));
            if (values[i] instanceof Address) {
                // Address values are compared through getAddress rather than equals.
                assertEquals(7, ((Address)actual).getAddress());
            } else {
                assertEquals(values[i], actual, types[i].name());
            }
        }
    }

    @Test
    void absentAndNullFields() throws Exception {
        // A null STRING is written as ID's header and body through the method reference used as a
        // Writer.
        MessageBuilder mb = message(ref(FieldType.STRING, null)::serializeFieldHeaderBody);
        // The optional field with no default reads back as null. The defaulted field, id 2, is
        // absent from the message and yields "dflt".
        Field<String> nullable = new Field<>(ID, FieldType.STRING, FieldTraits.NonDefaultedOptionalTraits);
        Field<String> defaulted = new Field<>((short)2, FieldType.STRING, FieldTraits.DefaultedOptionalTraits, "dflt");
        MessageStorage storage = read(mb, NEXT, nullable, defaulted);
        assertNull(storage.get(nullable));
        assertEquals("dflt", storage.get(defaulted));

        Field<String> mandatory = new Field<>((short)3, FieldType.STRING, FieldTraits.MandatoryTraits);
        // A mandatory field absent from the message makes the whole read fail with MISSING_FIELDS.
        MiddlewareException e = assertThrows(MiddlewareException.class, () -> read(mb, NEXT, mandatory));
        assertEquals(StatusCode.STATUS_CODE_MISSING_FIELDS, e.getStatusCode());
    }

    @Test
    void unknownFieldsAreSkipped() throws Exception {
        TextString text = new TextString();
        text.set("defined");
        UInt uint = new UInt();
        uint.set(300);
        // Insertion order is kept, and each key labels its assertion, so a failure names the
        // content type that was not skipped.
        Map<String, MessageBuilder> messages = new LinkedHashMap<>();
        // 2^40 needs a value wider than 32 bits.
        messages.put("uint", message(ref(FieldType.UINT64, 1L << 40)));
        messages.put("int", message(ref(FieldType.INT16, (short)-2)));
        messages.put("bool", message(ref(FieldType.BOOLEAN, true)));
        messages.put("null", message(ref(FieldType.STRING, null)));
        messages.put("string", message(ref(FieldType.STRING, "skip café")));
        messages.put("sequence", message(ref(new SequenceContentTypeHelper<String>(FieldType.STRING), List.of("a", "bc"))));
        messages.put("null run", message(NULL_RUN));
        messages.put("associative", message(ASSOCIATIVE));
        messages.put("tuple", message(mb -> {
            // A tuple header with length 1, followed by two fields that have headers and bodies
            // but no ids.
            header(mb, ContentType.CONTENT_TYPE_TUPLE, 1);
            ref(FieldType.STRING, "x").serializeFieldHeaderBody(mb);
            ref(FieldType.UINT32, 70000L).serializeFieldHeaderBody(mb);
        }));
        messages.put("message", message(mb -> {
            header(mb, ContentType.CONTENT_TYPE_MESSAGE, 1);
            // The nested message has its own fields, which the skip has to pass over as a whole.
            MessageReference.serialize(mb, new HashMap<>(), ref(FieldType.STRING, "inner"), ref(FieldType.INT64, -9L));
        }));
        messages.put("object", message(ref(new SystemInfoContentTypeHelper<>(), new SystemInfo())));
        messages.put("bitset", message(BITSET));
        messages.put("double", message(ref(FieldType.DOUBLE, 2.5)));
        messages.put("field type", message(ref(FieldType.ACTIV_TEXT_STRING, text)));
        messages.put("uint field type", message(ref(FieldType.ACTIV_UINT, uint)));
        // An unset TextString as a field value.
        messages.put("undefined field", message(ref(FieldType.ACTIV_TEXT_STRING, new TextString())));

        for (Map.Entry<String, MessageBuilder> message : messages.entrySet()) {
            // Only NEXT is in the reader's map, so field ID is unknown every time and has to be
            // skipped to reach NEXT.
            assertEquals(123456L, read(message.getValue(), NEXT).get(NEXT), message.getKey());
        }
    }

    @Test
    void sequencesMapsAndBitsetsRoundTrip() throws Exception {
        Field<Object> sequence = new Field<>(ID, new SequenceContentTypeHelper<String>(FieldType.STRING), FieldTraits.MandatoryTraits);
        // When the reader knows the field with the same helper, the list comes back exactly,
        // including the runs of nulls.
        assertEquals(NULL_RUNS, read(message(NULL_RUN), NEXT, sequence).get(sequence));

        Field<Object> associative = new Field<>(ID, new AssociatedSequenceContentTypeHelper<Short, String>(FieldType.UINT8, new StringContentTypeHelper<>()), FieldTraits.MandatoryTraits);
        assertEquals(MAP, read(message(ASSOCIATIVE), NEXT, associative).get(associative));

        Field<Object> bitset = new Field<>(ID, new BitsetContentTypeHelper(), FieldTraits.MandatoryTraits);
        assertEquals(BITS, read(message(BITSET), NEXT, bitset).get(bitset));
    }

    @Test
    void systemInfoSerializesAsGenericMessage() throws Exception {
        SystemInfo info = new SystemInfo();
        MessageBuilder mb = new MessageBuilder();
        info.serializeGeneric(mb);
        // serializeGeneric writes a complete generic message. Reading it with just these two
        // fields still has to consume every byte.
        MessageStorage storage = read(mb, SystemInfo.HOST_NAME_FIELD, SystemInfo.PROCESS_ID_FIELD);
        assertEquals(info.getHostName(), storage.get(SystemInfo.HOST_NAME_FIELD));
        assertEquals(info.getProcessId(), storage.get(SystemInfo.PROCESS_ID_FIELD));
    }
}
