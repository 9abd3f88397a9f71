/*
 * Holds a variable-length byte field that may be stored either raw or zlib-compressed, and keeps a
 * separate, lazily filled buffer for each form. data and size hold the stored form.
 * sizeWhenDecompressed is 0 for raw data, or the original length when the data is compressed.
 * sizeCompressed and sizeDecompressed double as cache flags, where 0 means that form has not been
 * produced yet. Setters fill one form, and compress() and decompress() derive the other on demand.
 * The serialize and deserialize methods carry the stored form as a 4-byte little-endian body
 * length, a 4-byte decompressed size and the data bytes. Buffers grow by at least half their
 * capacity, rounded up to a multiple of 4.
 */
package com.ralnotro.middleware.fieldtypes;

import com.ralnotro.middleware.StatusCode;
import com.ralnotro.middleware.activbase.MessageBuilder;
import com.ralnotro.middleware.activbase.MessageHandler;
import com.ralnotro.middleware.activbase.MessageValidator;
import com.ralnotro.middleware.activbase.MiddlewareException;
import com.ralnotro.middleware.compressors.CompressorHelper;
import com.ralnotro.middleware.compressors.ICompressor;
import com.ralnotro.middleware.compressors.ZlibCompressor;
import com.ralnotro.middleware.misc.ByteUtils;

public class Blob extends BaseFieldType implements Comparable<Blob> {
    /**
     * Length of the stored form in data; this is what gets serialized, printed and compared.
     */
    private int size;
    /**
     * Valid length of dataCompressed; 0 means no compressed copy exists yet, so compress() will
     * produce one.
     */
    private int sizeCompressed;
    /**
     * 0 marks data as raw; any other value means data is compressed and gives the length it
     * inflates to.
     */
    private int sizeWhenDecompressed;
    private int allocatedSizeCompressed;
    private int allocatedSizeDecompressed;
    /**
     * Valid length of dataDecompressed; 0 means the raw bytes must still be produced by
     * decompress().
     */
    private int sizeDecompressed;
    private byte[] data;
    private byte[] dataDecompressed;
    private byte[] dataCompressed;
    /**
     * One compressor per instance, shared by the compress and decompress helpers for both
     * directions.
     */
    ICompressor compressor = new ZlibCompressor();

    /**
     * assign compares this code with the source's getType() before casting it to Blob.
     */
    public static final short FIELD_TYPE = FieldTypeConsts.FIELD_TYPE_BLOB;

    /**
     * Blob default constructor.
     */
    public Blob() {
    }

    @Override
    public short getType() {
        return Blob.FIELD_TYPE;
    }

    /**
     * Blob constructor.
     * 
     * @param fieldType Field type to be set
     * @throws MiddlewareException
     */
    public Blob(IFieldType fieldType) throws MiddlewareException {
        this();
        // Copies every counter and buffer from the source, so the new blob starts in the same
        // stored form.
        assign(fieldType);
    }

    /**
     * Blob constructor.
     * 
     * @param data Data to be set
     * @param size Size of data
     * @throws MiddlewareException
     */
    public Blob(byte[] data, int size) throws MiddlewareException {
        // Both capacities start at 0, so the first allocation in set is sized from the data alone,
        // rounded up to 4.
        allocatedSizeCompressed = 0;
        allocatedSizeDecompressed = 0;
        set(data, size);
    }

    /**
     * Validates serialized length and body.
     * @param messageValidator Message validator
     * @param serializedBodyOffset Body offset to be validated
     * @param serializedBodyLength Serialized body length
     * @throws MiddlewareException
     */
    public static void validateSerializedLengthAndBody(MessageValidator messageValidator, int[] serializedBodyOffset, int[] serializedBodyLength) throws MiddlewareException {
        // Reads the 4-byte little-endian body length, capped at 0xffffffff. The 5 sits alongside
        // the maximum and matches the 4-byte size header plus at least one data byte, the same
        // floor that deserializeBody enforces.
        long length = messageValidator.validateUnsignedBinaryIntegralInt(Integer.SIZE/Byte.SIZE + 1, 0xffffffffL, MessageHandler.Endian.ENDIAN_LITTLE);
        if (serializedBodyLength != null) {
            serializedBodyLength[0] = (int)length;
        }
        if (serializedBodyOffset != null) {
            // Reports where the body starts, which is at the decompressed-size header just after
            // the length prefix.
            serializedBodyOffset[0] = messageValidator.getOffset();
        }
        // Skips the whole body so the validator ends up positioned after this field.
        messageValidator.validateBytes((int)length);
    }

    @Override
    public void deserializeLengthAndBody(MessageValidator messageValidator, long maxSerializedBodyLength) throws MiddlewareException {
        long serializedBodyLength = messageValidator.validateUnsignedBinaryIntegralInt(Integer.SIZE/Byte.SIZE + 1, maxSerializedBodyLength, MessageHandler.Endian.ENDIAN_LITTLE);
        // The body begins with the 4-byte decompressed size, so the data is 4 bytes shorter; for
        // example, a body of 44 leaves 40 data bytes.
        long size = serializedBodyLength - Integer.SIZE/Byte.SIZE;
        // After the int cast below, values above Integer.MAX_VALUE become negative, and set
        // rejects them.
        long sizeWhenDecompressed = messageValidator.validateUnsignedBinaryIntegralInt(MessageHandler.Endian.ENDIAN_LITTLE);
        // Returns the offset where the data starts and moves past it, so set can copy straight out
        // of the message array.
        int offset = messageValidator.validateBytes((int)size);

        set(messageValidator.getMessage(), offset, (int)size, (int)sizeWhenDecompressed);
    }

    /**
     * Sets data and its size.
     *
     * @param data Data to set
     * @param size Data size
     * @throws MiddlewareException
     */
    private void set(byte data[], int size) throws MiddlewareException {
        set(data, 0, size, 0);
        // Once the raw copy is stored, the blob switches to the compressed form only when that
        // form is smaller.
        compress(true, false);
    }

    /**
     * Compresses data.
     *
     * @param shouldSerializeCompressed True for serialized data compressed
     * @param shouldForceSerializeCompressed True for forced serialized data compressed
     *
     * @throws MiddlewareException
     */
    private void compress(boolean shouldSerializeCompressed, boolean shouldForceSerializeCompressed) throws MiddlewareException {
        // Always makes sure a compressed copy exists, even when the stored form stays raw.
        compress();

        // The switch happens only from the raw form. For example, 100 raw bytes that compress to
        // 40 leave data as dataCompressed, size as 40 and sizeWhenDecompressed as 100. If
        // compression gives 120 bytes, the blob stays raw unless the switch is forced.
        if (0 == sizeWhenDecompressed && ((shouldSerializeCompressed && sizeCompressed < sizeDecompressed) || shouldForceSerializeCompressed)) {
            data = dataCompressed;
            size = sizeCompressed;
            sizeWhenDecompressed = sizeDecompressed;
        }
    }

    void compress() throws MiddlewareException {
        // Verify that data has been initialized
        if (!isInitialized()) {
            throw new MiddlewareException(StatusCode.STATUS_CODE_NOT_INITIALIZED);
        }

        // Skipped when a compressed copy is already cached; the raw path of set resets
        // sizeCompressed to 0 so that new data is compressed again.
        if (0 == sizeCompressed) {
            // Grow the compressed buffer to hold the worst-case compressed size.

            byte[] allocated = null;
            int maxSizeCompressed = CompressorHelper.ACTIV_COMPRESS_GET_DESTINATION_BUFFER_LENGTH(sizeDecompressed);
            if (maxSizeCompressed > allocatedSizeCompressed) {
                // Grows by at least 1.5 times and rounds up to a multiple of 4. For example, with
                // capacity 12 and a need of 13: max(18, 13) = 18, (18 - 1) / 4 + 1 = 5, and 5 * 4
                // = 20.
                int allocatedSize = 4 * ((Math.max(allocatedSizeCompressed + allocatedSizeCompressed / 2, maxSizeCompressed) - 1)/ 4 + 1);
                if (0 != allocatedSizeCompressed) {
                    allocated = new byte[allocatedSize];
                    // Keeps the old bytes at the front of the larger array.
                    System.arraycopy(dataCompressed, 0, allocated, 0, dataCompressed.length);
                }
                else {
                    allocated = new byte[allocatedSize];
                }

                allocatedSizeCompressed = allocatedSize;
                dataCompressed = allocated;
            }

            // Create a 1-int array to act as an out parameter for the java version of the compress
            // function
            int sizeCompressedTemp[] = new int[1];
            // The whole capacity is offered as target space, and the real compressed length comes
            // back through the one-element array.
            compress(dataDecompressed, sizeDecompressed, dataCompressed, allocatedSizeCompressed, sizeCompressedTemp);
            this.sizeCompressed = sizeCompressedTemp[0];
        }
    }

    /**
     * Compresses data.
     * Unlike decompress, this returns the StatusCode instead of throwing a MiddlewareException.
     * 
     * @param source Data to be compressed
     * @param sourceLength Data length to be compressed
     * @param target Target buffer
     * @param targetSize Target buffer size
     * @param targetLength Target buffer length to be compressed
     *  
     * @return Compression StatusCode
     */
    StatusCode compress(byte[] source, int sourceLength, byte[] target, int targetSize, int[] targetLength) {
        // The compressor takes the target first and the source second, and both start at offset 0.
        return compressor.compress(target, 0, targetSize, source, 0, sourceLength, targetLength);
    }

    /**
     * Returns the decompressed data.
     *
     * @param dataLength Receives the decompressed data length
     *
     * @return Internal decompressed buffer, which may be longer than the data length.
     * @throws MiddlewareException
     */
    public byte[] get(int[] dataLength) throws MiddlewareException {
        // Public methods returning internal buffers must ensure the data is decompressed
        decompress();

        // The returned array is this blob's own buffer and may be longer than the data, so callers
        // must read only dataLength[0] bytes. Writing into it changes the blob.
        dataLength[0] = sizeDecompressed;
        return dataDecompressed;
    }

    /*
     * Decompresses data.
     * @throws MiddlewareException
     */
    private void decompress() throws MiddlewareException {
        // Verify that data has been initialized
        if (!isInitialized()) {
            throw new MiddlewareException(StatusCode.STATUS_CODE_NOT_INITIALIZED);
        }

        // Runs only when no raw copy is cached. The compressed path of set resets sizeDecompressed
        // to 0, while raw data already has it set.
        if (0 == sizeDecompressed) {
            // Grow the decompressed buffer to the size recorded when the data was compressed.

            byte [] allocated = null;
            // The target size comes from sizeWhenDecompressed, which set limits to 1032 times the
            // compressed size.
            if (sizeWhenDecompressed > allocatedSizeDecompressed) {                
                // Uses the same growth rule as compress(): at least 1.5 times the old capacity,
                // rounded up to a multiple of 4, and never less than sizeWhenDecompressed.
                int allocatedSize = 4 * ((Math.max(allocatedSizeDecompressed + allocatedSizeDecompressed / 2, sizeWhenDecompressed) - 1) / 4 + 1);
                if (0 != allocatedSizeDecompressed) {
                    allocated = new byte[allocatedSize];
                    if (dataDecompressed != null) {
                        System.arraycopy(dataDecompressed, 0, allocated, 0, dataDecompressed.length);
                    }
                }
                else {
                    allocated = new byte[allocatedSize];
                }

                allocatedSizeDecompressed = allocatedSize;
                dataDecompressed = allocated;
            }

            // Decompress using aforementioned out param approach for java
            int targetLength[] = new int[1];
            // Offers the full capacity, and the length actually produced becomes sizeDecompressed.
            decompress(dataCompressed, sizeCompressed, dataDecompressed, allocatedSizeDecompressed, targetLength);
            sizeDecompressed = targetLength[0];
        }
    }

    /**
     * Decompresses data.
     *
     * @param source Data to be decompressed
     * @param sourceLength Data length to be decompressed
     * @param target Target buffer
     * @param targetSize Target buffer size
     * @param targetLength Target buffer length to be decompressed
     * @throws MiddlewareException
     */
    void decompress(byte[] source,
            int sourceLength,
            byte[] target,
            int targetSize,
            int[] targetLength) throws MiddlewareException {        
        StatusCode statusCode = compressor.decompress(target, 0, targetSize, source, 0, sourceLength, targetLength);
        // Any status other than success is turned into an exception, so callers never see partial
        // output.
        if (statusCode != StatusCode.STATUS_CODE_SUCCESS) {
            throw new MiddlewareException(statusCode);
        }
    }

    /**
     * Sets data.
     *
     * @param message Message to be set
     * @param offset Message offset
     * @param size Message size
     * @param sizeWhenDecompressed Uncompressed message size
     * @throws MiddlewareException
     */
    private void set(byte[] message, int offset, int size, int sizeWhenDecompressed) throws MiddlewareException {
        // Empty data is rejected on both paths, so an initialized blob always has at least one
        // byte.
        if ( 0 == size ) {
            throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_PARAMETER);
        }
        // Deflate expands data at most 1032 times (a 258-byte match in 2 bits), so a larger declared
        // size can't be the data's and is not allocated.
        if (sizeWhenDecompressed < 0 || sizeWhenDecompressed > 1032L * size) {
            throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_PARAMETER);
        }
        // A zero decompressed size means the incoming bytes are raw, so they go into the
        // decompressed buffer.
        if (0 == sizeWhenDecompressed) {
            if (size > allocatedSizeDecompressed) {
                byte[] allocated = null;
                // The old contents are not copied when growing, because the arraycopy below
                // overwrites the buffer from index 0.
                int allocatedSize = 4 * (((Math.max(allocatedSizeDecompressed + allocatedSizeDecompressed / 2, size)) - 1) / 4 + 1);
                allocated = new byte[allocatedSize];
                allocatedSizeDecompressed = allocatedSize;
                dataDecompressed = allocated;
            }

            System.arraycopy(message, offset, dataDecompressed, 0, size);
            sizeDecompressed = size;
            // Clears the compressed cache so the next compress() call rebuilds it from the new
            // bytes.
            sizeCompressed = 0;
            data = dataDecompressed; // point data at the underlying decompressed buffer
            this.size = size;
            this.sizeWhenDecompressed = sizeWhenDecompressed;
            isInitialized = true;
        }
        else {
            // A nonzero decompressed size means the incoming bytes are compressed, so they go into
            // the compressed buffer.
            if (size > allocatedSizeCompressed) {
                byte[] allocated = null;
                int allocatedSize = 4 * (((Math.max(allocatedSizeCompressed + allocatedSizeCompressed / 2, size)) - 1) / 4 + 1);
                allocated = new byte[allocatedSize];
                allocatedSizeCompressed = allocatedSize;
                dataCompressed = allocated;
            }

            System.arraycopy(message, offset, dataCompressed, 0, size);
            sizeCompressed = size;
            // Clears the raw cache so that get() or toString(false) inflates the new bytes again.
            sizeDecompressed = 0;
            data = dataCompressed; // point data at the underlying compressed buffer
            this.size = size;
            this.sizeWhenDecompressed = sizeWhenDecompressed;
            isInitialized = true;
        }
    }

    @Override
    public void deserializeLengthAndBody(MessageValidator messageValidator) throws MiddlewareException {
        // 0xffffffff, the largest unsigned 32-bit value, acts as no limit beyond the prefix range.
        deserializeLengthAndBody(messageValidator, 0xffffffffL);
    }

    /**
     * Deserializes a message.
     *
     * @param messageValidator Object implementing validations on messages
     * @param maxSerializedBodyLength Max serialized length of field body
     * @throws MiddlewareException
     */
    @Override
    public void deserialize(MessageValidator messageValidator, long maxSerializedBodyLength) throws MiddlewareException {
        // Reads exactly the same layout as deserializeLengthAndBody: a body length, then the
        // 4-byte decompressed size, then the data.
        long serializedBodyLength = messageValidator.validateUnsignedBinaryIntegralInt(Integer.SIZE/Byte.SIZE + 1, maxSerializedBodyLength, MessageHandler.Endian.ENDIAN_LITTLE);
        long size = serializedBodyLength - Integer.SIZE/Byte.SIZE;
        long sizeWhenDecompressed = messageValidator.validateUnsignedBinaryIntegralInt(MessageHandler.Endian.ENDIAN_LITTLE);
        int offset = messageValidator.validateBytes((int)size);

        set(messageValidator.getMessage(), offset, (int)size, (int)sizeWhenDecompressed);
    }

    /**
     * Deserializes body.
     *
     * @param serializedBody Serialized body
     * @param serializedBodyOffset Serialized data offset
     * @param serializedBodyLength Serialized data length
     * @throws MiddlewareException
     */
    public void deserializeBody(byte[] serializedBody, int serializedBodyOffset, int serializedBodyLength) throws MiddlewareException {
        // One-element arrays act as out parameters for the package-level overload.
        int[] size = new int[1];
        int[] sizeWhenDecompressed = new int[1];
        int[] offset = new int[1];
        deserializeBody(serializedBody, serializedBodyOffset, serializedBodyLength, offset, size, sizeWhenDecompressed);

        set(serializedBody, offset[0] + serializedBodyOffset, size[0], sizeWhenDecompressed[0]);
    }

    void deserializeBody(byte[] serializedBody,
            int serializedBodyOffset,
            int serializedBodyLength,
            int[] offset,
            int[] size,
            int[] sizeWhenDecompressed) throws MiddlewareException {
        // The body needs the 4-byte decompressed size plus at least one data byte. A length of 4
        // is rejected, while a length of 5 gives one data byte.
        if (serializedBodyLength <= Integer.SIZE/Byte.SIZE) {
            throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_PARAMETER);
        }
        size[0] = serializedBodyLength - Integer.SIZE/Byte.SIZE;
        // Read as unsigned and cast to int. Values above Integer.MAX_VALUE turn negative here, and
        // set rejects them.
        sizeWhenDecompressed[0] = (int) MessageHandler.readLittleEndianToUInt(serializedBody, serializedBodyOffset);
        offset[0] = Integer.SIZE/Byte.SIZE;
    }

    private static final char hexDigitList[] = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};

    /**
     * Returns a string representation of the object as hex binary data.
     *
     * @return String representation of the object as hex binary data
     */
    @Override
    public String toString() {
        if (!isInitialized()) {
            return "[NotInitialized]";
        }

        StringBuilder sb = new StringBuilder();

        sb.append("0x");

        // Prints the decompressed size byte by byte, low byte first, with the high nibble first in
        // each byte. For example, 100 (0x64) prints as 0x64000000.
        for (int i = 0; i < Integer.SIZE/Byte.SIZE; i++) {
            sb.append(hexDigitList[(sizeWhenDecompressed >> (i*8 + 4)) & 0xf]);
            sb.append(hexDigitList[(sizeWhenDecompressed >> (i*8)) & 0xf]);
        }

        sb.append(" 0x");

        // Prints the stored bytes, which are compressed ones when the blob is compressed. This
        // produces the form that fromString's hex branch reads back.
        for (int i = 0; i < size; i++) {
            sb.append(hexDigitList[(data[i] >> 4) & 0xf]);
            sb.append(hexDigitList[data[i] & 0x0f]);       
        }

        return sb.toString();
    }

    /**
     * Returns a string representation of the object as hex binary data or string data.
     *
     * @param isHexFormat True to return hex binary data
     *
     * @return String representation of the object as hex binary data if isHexFormat = true or string data otherwise
     */
    public String toString(boolean isHexFormat) throws MiddlewareException {
        if (!isInitialized()) {
            return "[NotInitialized]";
        }

        if (isHexFormat) return toString();

        // Text output needs the original bytes, so the blob is decompressed first. The String
        // constructor decodes them with the platform default charset.
        decompress();
        return new String(dataDecompressed, 0, sizeDecompressed);
    }

    /**
     * Assigns a field to this instance.
     *
     * @param fieldType Field to be assigned
     *
     * @throws MiddlewareException
     */
    @Override
    public void assign(IFieldType fieldType) throws MiddlewareException {
        // Self-assignment returns early, before any field is overwritten.
        if (fieldType == this) {
            return;
        }

        if (getType() != fieldType.getType()) {
            throw new MiddlewareException(StatusCode.STATUS_CODE_MISMATCH);
        }

        // A matching type code is taken to mean the object is a Blob.
        Blob assignFrom = (Blob)fieldType;

        isInitialized = assignFrom.isInitialized;
        size = assignFrom.size;
        sizeCompressed = assignFrom.sizeCompressed;
        sizeWhenDecompressed = assignFrom.sizeWhenDecompressed;
        allocatedSizeCompressed = assignFrom.allocatedSizeCompressed;
        allocatedSizeDecompressed = assignFrom.allocatedSizeDecompressed;
        // Counters and capacities are copied as they stand, so the target keeps the same cache
        // state as the source.
        sizeDecompressed = assignFrom.sizeDecompressed;

        if (assignFrom.data != null) {
            // Each buffer is copied into a fresh array, so the target shares no arrays with the
            // source.
            data = new byte[assignFrom.data.length];
            System.arraycopy(assignFrom.data, 0, data, 0, assignFrom.data.length);
        }

        if (assignFrom.dataDecompressed != null) {
            dataDecompressed = new byte[assignFrom.dataDecompressed.length];
            System.arraycopy(assignFrom.dataDecompressed, 0, dataDecompressed, 0, assignFrom.dataDecompressed.length);
        }

        if (assignFrom.dataCompressed != null) {
            dataCompressed = new byte[assignFrom.dataCompressed.length];
            System.arraycopy(assignFrom.dataCompressed, 0, dataCompressed, 0, assignFrom.dataCompressed.length);
        }
    }

    @Override
    public void fromString(MessageValidator messageValidator) throws MiddlewareException {
        // Either case of the prefix marks the hex form that toString() produces.
        String hexadecimalSet[] = {"0x", "0X"}; //$NON-NLS-1$ //$NON-NLS-2$
        boolean hexString = true;
        byte[] copyBuffer = new byte[hexadecimalSet[0].length()];

        try {
            // Reads the first two bytes. When fewer than two are available the exception is
            // caught, and the message is treated as raw text.
            messageValidator.validateBytesCopy(hexadecimalSet[0].length(), copyBuffer, 0);
        }
        catch (MiddlewareException e) {
            hexString = false;
        }
        String prefix = new String(copyBuffer);

        // In the hex form the decompressed size is read, then one space, a second 0x prefix and
        // byte pairs. Any other message is stored whole as raw, uncompressed data, so an empty
        // message fails in set.
        if (hexString && (prefix.startsWith(hexadecimalSet[0]) || prefix.startsWith(hexadecimalSet[1]))) {
            // decompressed length
            long sizeWhenDecompressed = messageValidator.validateAsciiHexadecimalLong(MessageHandler.Endian.ENDIAN_LITTLE, null);
            // single space separator
            messageValidator.validateBytes(1, 32, 32);
            messageValidator.validateBytesCopy(hexadecimalSet[0].length(), copyBuffer, 0);
            prefix = new String(copyBuffer);

            if (!prefix.startsWith(hexadecimalSet[0]) && !prefix.startsWith(hexadecimalSet[1])) {
                throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_PARAMETER);
            }

            // A second prefix with nothing after it carries no data and is rejected.
            if (messageValidator.isEndOfMessage()) {
                // no data
                throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_LENGTH);
            }

            // Every two remaining hex characters make one byte; for example, 8 characters give a
            // 4-byte array.
            byte[] fieldBytes = new byte[(messageValidator.getLength() - messageValidator.getOffset())/2];
            int idx = 0;

            while (!messageValidator.isEndOfMessage()) {
                // Each call consumes two hex digits and returns their byte value.
                char value = messageValidator.validateAsciiHexadecimalShort(MessageHandler.Endian.ENDIAN_LITTLE, null);
                fieldBytes[idx++] = (byte)value;
            }

            set(fieldBytes, 0, fieldBytes.length, (int)sizeWhenDecompressed);
        }
        else {
            set(messageValidator.getMessage(), 0, messageValidator.getLength(), 0);
        }
    }

    @Override
    public String getFromStringFormat() {
        return ""; //$NON-NLS-1$
    }


    @Override
    public long getSerializedLength() {
        // Counts the outer length prefix, the size header and the data. For example, 40 data bytes
        // take 4 + 4 + 40 = 48 bytes.
        return isInitialized() ? getMaxSerializedLength(size) : 0;
    }

    /**
     * Gets max serialized length.
     *
     * @param size Field size
     *
     * @return Max serialized length for this data
     */
    public long getMaxSerializedLength(long size) {
        // Adds the 4-byte body-length prefix to the body length.
        return Integer.SIZE/Byte.SIZE + getMaxSerializedBodyLength(size);
    }

    /**
     * Gets max serialized body length.
     *
     * @param size Field size
     *
     * @return Max serialized body length for this data
     */
    public long getMaxSerializedBodyLength(long size) {
        // The body is the 4-byte decompressed size plus the data.
        return Integer.SIZE/Byte.SIZE + size;
    }

    @Override
    public void serialize(MessageBuilder messageBuilder, long maxSerializedBodyLength) throws MiddlewareException {
        if (!isInitialized()) {
            throw new MiddlewareException(StatusCode.STATUS_CODE_NOT_INITIALIZED);
        }

        // Writes the stored form as it is, so compressed blobs go out compressed along with their
        // decompressed size.
        serialize(messageBuilder, maxSerializedBodyLength, data, size, sizeWhenDecompressed);
    }

    private void serialize(MessageBuilder messageBuilder,
            long maxSerializedBodyLength,
            byte[] data,
            int size,
            int sizeWhenDecompressed) throws MiddlewareException {
        long serializedBodyLength = getMaxSerializedBodyLength(size);
        // For example, 40 data bytes give a body of 44, which is rejected when the caller's
        // maximum is 40.
        if (0 == size || serializedBodyLength > maxSerializedBodyLength) {
            throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_PARAMETER);
        }

        // The write order must match what the deserialize methods read: body length, decompressed
        // size, then data.
        messageBuilder.appendUInt(serializedBodyLength, MessageHandler.Endian.ENDIAN_LITTLE);
        messageBuilder.appendUInt(sizeWhenDecompressed, MessageHandler.Endian.ENDIAN_LITTLE);
        messageBuilder.appendBytes(data, 0, size);
    }

    @Override
    public void serializeLengthAndBody(MessageBuilder messageBuilder) throws MiddlewareException {
        // Uses the full unsigned 32-bit range as the limit, the same default used when reading.
        serializeLengthAndBody(messageBuilder, 0xffffffffL);
    }

    public void serializeLengthAndBody(MessageBuilder messageBuilder, long maxSerializedBodyLength) throws MiddlewareException {
        if (!isInitialized()) {
            throw new MiddlewareException(StatusCode.STATUS_CODE_NOT_INITIALIZED);
        }

        serializeLengthAndBody(messageBuilder, maxSerializedBodyLength, data, size, sizeWhenDecompressed);
    }

    private void serializeLengthAndBody(MessageBuilder messageBuilder,
            long maxSerializedBodyLength,
            byte[] data,
            int size,
            int sizeWhenDecompressed) throws MiddlewareException {
        // Produces the same bytes as serialize, because the blob's layout always carries its own
        // length prefix.
        serialize(messageBuilder, maxSerializedBodyLength, data, size, sizeWhenDecompressed);
    }    

    /**
     * Compares two objects for equality.
     * @param o Object to be compared
     * @return True if both blobs compare equal, false otherwise
     */
    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        // The exact class is compared, so an instance of a subclass never equals a Blob.
        if (o == null || o.getClass() != this.getClass())
            return false;
        return compareTo((Blob)o) == 0;
    }

    /**
     * Returns a hash code for this field type as the data size in bytes.
     * @return Data size
     */
    @Override
    public int hashCode() {
        // Matches equals only in part: blobs that compare equal have the same stored bytes, and
        // this returns their length.
        return isInitialized() ? size : 0;
    }

    /**
     * Compares two field types.
     *
     * @param rhs Field type to be compared
     *
     * @return Returns 0 if the values are equal, negative value if this value is less than rhs or positive integer if this value is greater than rhs.
     */
    @Override
    public int compareTo(Blob rhs) {
        if (!isInitialized()) {
            // An uninitialized blob sorts before any initialized one, and two uninitialized blobs
            // are equal.
            return rhs.isInitialized() ? -1 : 0;
        }
        if (!rhs.isInitialized()) {
            return 1;
        }
        // compressed data sorts after uncompressed data
        boolean rhsDataUncompressed = 0 == rhs.sizeWhenDecompressed;
        // sizeWhenDecompressed is never negative, so the larger value belongs to the compressed
        // side. Identical content held raw in one blob and compressed in another therefore never
        // compares equal.
        if ((0 == sizeWhenDecompressed) != rhsDataUncompressed) {
            return sizeWhenDecompressed > rhs.sizeWhenDecompressed ? 1 : -1;
        }
        // When both blobs use the same form, their stored bytes are compared, which are compressed
        // bytes when both are compressed.
        return ByteUtils.compare(data, size, rhs.data, rhs.size);
    } 
}
