/*
 * Wraps a Blob so that its serialized length and body are followed by a CRC-32 taken over exactly
 * those bytes. When writing, Blob appends first, and the CRC is then computed over the span from
 * the recorded start offset. When reading, the span is first checked against its CRC and rewound,
 * and only then does Blob read it again, so a field never takes a value from a message whose CRC
 * fails. Both length-and-body entry points route to serialize and deserialize, so the CRC is never
 * left out.
 */
package com.ralnotro.middleware.fieldtypes;

import com.ralnotro.middleware.StatusCode;
import com.ralnotro.middleware.activbase.MessageBuilder;
import com.ralnotro.middleware.activbase.MessageHandler;
import com.ralnotro.middleware.activbase.MessageValidator;
import com.ralnotro.middleware.activbase.MiddlewareException;

import java.util.zip.CRC32;

/**
 * Blob followed by the CRC-32 of its serialized length and body, in 4 bytes little endian.
 */
public class CrcBlob extends Blob {
    public static final short FIELD_TYPE = FieldTypeConsts.FIELD_TYPE_CRC_BLOB;

    /**
     * 32 bits over 8 bits per byte gives 4, the size of the CRC appended after the blob.
     */
    private static final int CRC_LENGTH = Integer.SIZE/Byte.SIZE;

    /**
     * CrcBlob default constructor.
     */
    public CrcBlob() {
    }

    /**
     * CrcBlob constructor.
     *
     * @param data Data to be set
     * @param size Size of data
     * @throws MiddlewareException
     */
    public CrcBlob(byte[] data, int size) throws MiddlewareException {
        super(data, size);
    }

    @Override
    public short getType() {
        return CrcBlob.FIELD_TYPE;
    }

    @Override
    public void serialize(MessageBuilder messageBuilder, long maxSerializedBodyLength) throws MiddlewareException {
        // Recorded before Blob writes, so the CRC covers the length prefix as well as the body.
        int start = messageBuilder.getLength();
        super.serialize(messageBuilder, maxSerializedBodyLength);
        CRC32 crc = new CRC32();
        crc.update(messageBuilder.getMessage(), start, messageBuilder.getLength() - start);
        messageBuilder.appendUInt(crc.getValue(), MessageHandler.Endian.ENDIAN_LITTLE);
    }

    @Override
    public void serializeLengthAndBody(MessageBuilder messageBuilder, long maxSerializedBodyLength) throws MiddlewareException {
        // Routed through serialize so this entry point also appends the CRC.
        serialize(messageBuilder, maxSerializedBodyLength);
    }

    /**
     * Deserializes the blob once its CRC is found to match.
     *
     * @throws MiddlewareException STATUS_CODE_INVALID_FORMAT for a CRC that does not match
     */
    @Override
    public void deserialize(MessageValidator messageValidator, long maxSerializedBodyLength) throws MiddlewareException {
        int start = messageValidator.getOffset();
        // This first pass only steps over the length and body to find where they end; the body
        // length limit is applied later, by super.deserialize.
        Blob.validateSerializedLengthAndBody(messageValidator, null, null);
        CRC32 crc = new CRC32();
        crc.update(messageValidator.getMessage(), start, messageValidator.getOffset() - start);
        long serializedCrc = messageValidator.validateUnsignedBinaryIntegralInt(MessageHandler.Endian.ENDIAN_LITTLE);
        // Rewinds before comparing, so on a mismatch the validator is left at the start of the
        // field.
        messageValidator.setOffset(start);
        if (crc.getValue() != serializedCrc) {
            throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_FORMAT);
        }
        // Second pass reads the blob from the start, now that the CRC has matched.
        super.deserialize(messageValidator, maxSerializedBodyLength);
        // Steps past the 4 CRC bytes already read and compared above.
        messageValidator.validateBytes(CRC_LENGTH);
    }

    @Override
    public void deserializeLengthAndBody(MessageValidator messageValidator, long maxSerializedBodyLength) throws MiddlewareException {
        deserialize(messageValidator, maxSerializedBodyLength);
    }

    @Override
    public long getMaxSerializedLength(long size) {
        // Four bytes more than a Blob of the same size, for the trailing CRC.
        return super.getMaxSerializedLength(size) + CRC_LENGTH;
    }
}
