package com.ralnotro.middleware.protocols;

import com.ralnotro.middleware.StatusCode;
import com.ralnotro.middleware.activbase.MessageBuilder;
import com.ralnotro.middleware.activbase.MessageHandler;
import com.ralnotro.middleware.activbase.MiddlewareException;
import com.ralnotro.middleware.communication.CompletionResult;
import com.ralnotro.middleware.compressors.CompressionType;
import com.ralnotro.middleware.compressors.CompressorFactory;
import com.ralnotro.middleware.compressors.CompressorHelper;
import com.ralnotro.middleware.compressors.ICompressor;
import com.ralnotro.middleware.fieldtypes.UInt;
import com.ralnotro.middleware.misc.BitField;
import com.ralnotro.middleware.misc.DebugUtils;
import com.ralnotro.middleware.service.RouterService;
import com.ralnotro.middleware.system.HeapMessage;
import com.ralnotro.middleware.system.HeapMessageFactory;
import com.ralnotro.middleware.system.IHeapMessageFactory;
import com.ralnotro.middleware.system.RequestId;

import java.util.ArrayList;
import java.util.List;

/**
 * An instance keeps per-stream state for both directions (cached header fields, partly received
 * frames, chosen formats), so it must see one connection's bytes in order, and the buffers from
 * successive constructTxBuffers calls must reach the peer in the order they were produced.
 */
public class BMSProtocol implements IEncodingProtocol {
    /**
     * Set from ProtocolParams in initialize; when false, a set-Nagle link frame from the peer is
     * still parsed and consumed but its payload is ignored.
     */
    private boolean canRemoteEndSetNagle;
    /**
     * Nagle mode to request from the peer; constructTxBuffers sends the set-Nagle frame only once
     * this reports itself initialized.
     */
    private UInt remoteNagleMode = new UInt();
    /**
     * Makes the set-Nagle frame go out once, ahead of the first message sent after it can be built
     * successfully.
     */
    boolean hasPostedRemoteNagleMessage = false;

    public static final String PROTOCOL_NAME = "bms";
    public static final int MAX_SERIALIZED_LINK_LEVEL_MESSAGE_SIZE = 17;

    @Override
    public EncodingProtocolType getType() {
        return EncodingProtocolType.BMS;
    }

    /**
     * Type byte that follows a link-layer start byte; processLinkLevelMessage dispatches on these
     * ids and accepts any other value without effect.
     */
    enum LinkLayerType {
        LINK_LAYER_TYPE_HEARTBEAT((byte) 0),
        LINK_LAYER_TYPE_SET_NAGLE((byte) 1);

        private byte id;

        private LinkLayerType(byte id) {
            this.id = id;
        }

        public byte getId() {
            return id;
        }
    }

    /**
     * Encoding mode of one stream direction; the id is the byte a heartbeat sends to announce the
     * format its sender wants to receive, while NUM_FORMATS is only a count used to size the
     * lookup table.
     */
    enum Format {
        FORMAT_NOT_COMPRESSED(0),
        FORMAT_COMPRESSED(1),
        FORMAT_UNSPECIFIED(2),
        NUM_FORMATS(3);

        private int id;

        Format(int id) {
            this.id = id;
        }

        /**
         * @param id
         * @return Format
         */
        public static Format idToFormat(int id) {
            // Looks up by position in codeToFormat, so only ids 0 to 2 have entries.
            return codeToFormat[id];
        }

        /**
         * @return int
         */
        public int getId() {
            return id;
        }

        static Format[] codeToFormat;

        // initialize the codeToFormat array
        static {
            // Sized by NUM_FORMATS, so the bound check in the loop keeps NUM_FORMATS itself out of
            // the table and leaves one entry per real format.
            codeToFormat = new Format[Format.NUM_FORMATS.getId()];

            for (Format type : Format.values()) {
                if (type.getId() < codeToFormat.length) {
                    codeToFormat[type.getId()] = type;
                }
            }
        }
    }

    /**
     * Phase of processRxCompressedData: waiting for the two bytes that classify a frame, or for
     * the payload whose length those bytes gave.
     */
    enum CompressedState {
        RX_COMPRESSED_STATE_GET_HEADER,
        RX_COMPRESSED_STATE_GET_BODY

    }

    /**
     * Phase of processRxData; it persists between calls, so a frame split across reads resumes
     * where parsing stopped.
     */
    enum RxState {
        RX_STATE_GET_START,
        RX_STATE_GET_HEADER,
        RX_STATE_GET_SUBJECT,
        RX_STATE_GET_BODY
    }

    /**
     * Bits 6-7 of the first byte of every frame select its kind: 1 link layer, 2 message layer, 3
     * compression layer (the START_VALUE constants below); any other value is rejected by the
     * receivers.
     */
    static class StartBitmap {
        static final BitField start = new BitField(6, 2);
    };

    /**
     * Link-layer start byte: bits 0-3 hold the payload length counted after the type byte, bits
     * 4-5 a version that receivers require to be 0.
     */
    static class LinkLayerStartBitmap extends StartBitmap {
        public static final byte START_VALUE = 1;
        static final BitField bodyLength = new BitField(0, 4);
        static final BitField version = new BitField(bodyLength.getOffset() + bodyLength.getLength(), 2);
    }

    /**
     * Message-layer start byte: bits 0-5 count the bytes after the start byte, either the header
     * alone or header plus body when the header carries no explicit body length; the 6-bit field
     * caps that count at 63.
     */
    static class MessageLayerStartBitmap extends StartBitmap {
        public static final byte START_VALUE = 2;
        static final BitField length = new BitField(0, 6);
    };

    /**
     * Compression-layer header is 16 bits sent big-endian: bits 0-11 hold payload length minus one
     * (1 to 4096 bytes), bits 12-13 the compression type id, bits 14-15 the start value 3, which
     * therefore land in bits 6-7 of the first byte where StartBitmap.start reads them.
     */
    static class CompressionLayerStartBitmap {
        public static final byte START_VALUE = 3;
        static final BitField bodyLength = new BitField(0, 12);
        static final BitField compressionType = new BitField(bodyLength.getOffsetPlusLength(), 2);
        static final BitField start = new BitField(compressionType.getOffsetPlusLength(), 2);
    }

    /**
     * Header bitmap that follows a message-layer start: bits 0-1 say how many bytes carry the body
     * length (0, 1, 2, or 4 for code 3), bits 2, 3, 5 and 6 flag the optional status code,
     * subject, message type and request id, and bit 7 is a version that must be 0.
     */
    static class HeaderBitmap {
        public static final byte BODY_LENGTH_0_BYTES = 0;
        public static final byte BODY_LENGTH_1_BYTE = 1;
        public static final byte BODY_LENGTH_2_BYTES = 2;
        public static final byte BODY_LENGTH_4_BYTES = 3;

        static final BitField bodyLength = new BitField(0, 2);
        static final BitField statusCodePresent = new BitField(bodyLength.getOffsetPlusLength(), 1);
        static final BitField subjectPresent = new BitField(statusCodePresent.getOffsetPlusLength(), 1);
        static final BitField unusedBit4 = new BitField(subjectPresent.getOffsetPlusLength(), 1);
        static final BitField messageTypePresent = new BitField(unusedBit4.getOffsetPlusLength(), 1);
        static final BitField requestIdPresent = new BitField(messageTypePresent.getOffsetPlusLength(), 1);
        static final BitField version = new BitField(requestIdPresent.getOffsetPlusLength(), 1);
    };

    /**
     * Byte that opens the request-id section: bits 0-2 are the request attributes, bit 3 flags a
     * response context, and bits 4-5 give its size as 1, 2 or 4 bytes, or code 2 to reuse the last
     * context received.
     */
    static class RequestIdBitmap {
        public static final byte RESPONSE_CONTEXT_LENGTH_1_BYTE = 0;
        public static final byte RESPONSE_CONTEXT_LENGTH_2_BYTES = 1;
        public static final byte RESPONSE_CONTEXT_LENGTH_USE_CACHED_VALUE = 2;
        public static final byte RESPONSE_CONTEXT_LENGTH_4_BYTES = 3;

        static final BitField attributes = new BitField(0, 3);
        static final BitField responseContextPresent = new BitField(attributes.getOffsetPlusLength(), 1);
        static final BitField responseContextLength = new BitField(responseContextPresent.getOffsetPlusLength(), 2);
    };

    /**
     * Last message type and response context sent or received in one direction; headers omit a
     * field equal to the cached value, so both ends start from zero and must update their caches
     * on exactly the same frames.
     */
    class CachedHeaderFields {
        char type;
        long responseContext;

        CachedHeaderFields() {
            clear();
        }

        void clear() {
            type = 0;
            responseContext = 0;
        }
    };

    /**
     * Position of constructTxBuffers within a message in compressed mode: at the header, or
     * partway through copying the body into 4096-byte chunks.
     */
    enum TxCompressedState {
        TX_COMPRESSED_STATE_GET_START_HEADER_AND_SUBJECT, TX_COMPRESSED_STATE_GET_BODY
    }

    /**
     * Scratch area where the uncompressed path builds the start byte and header before they are
     * copied into output buffers.
     */
    public static int HEADER_TX_BUFFER_SIZE = 512;
    /**
     * Largest payload of one compression-layer frame, the most that the 12-bit length-minus-one
     * field can express.
     */
    public static int MAX_COMPRESSED_PAYLOAD = 4 * 1024;

    /**
     * Two extra bytes for the compression header that precedes each frame's payload.
     */
    public static int COMPRESSED_RX_BUFFER_SIZE = 2 + MAX_COMPRESSED_PAYLOAD;
    /**
     * Room for the compression header plus whatever CompressorHelper reports a compressor may need
     * for a full 4096-byte input.
     */
    public static int COMPRESSED_TX_BUFFER_SIZE = 2
            + CompressorHelper.ACTIV_COMPRESS_GET_DESTINATION_BUFFER_LENGTH(MAX_COMPRESSED_PAYLOAD);
    public static int MAX_HEADER_SIZE = 31;
    public static int MAX_BYTES_HELD_IN_RX_BUFFER = Math.max(MAX_HEADER_SIZE, 48) - 1;
    /**
     * Decompression writes after any bytes still pending in rxBuffer and is given RX_BUFFER_SIZE -
     * rxLength as its capacity, which is 4143 - rxLength with these values.
     */
    public static int RX_BUFFER_SIZE = MAX_BYTES_HELD_IN_RX_BUFFER + MAX_COMPRESSED_PAYLOAD;
    public static int TX_BUFFER_SIZE = 2 + MAX_COMPRESSED_PAYLOAD;

    /**
     * Chunks shorter than this go out with the NULL compression type without trying the
     * compressor.
     */
    public static int MIN_BODY_LENGTH_TO_COMPRESS = 20;

    /**
     * Format and compression this side asks the peer to use, announced in every heartbeat; only
     * initialize sets them.
     */
    private CompressionType rxIdealCompressionType;
    private Format rxIdealFormat;

    /**
     * Parsing mode for incoming bytes; it flips whenever a start byte of the other layer arrives,
     * independent of rxIdealFormat.
     */
    private Format rxFormat = Format.FORMAT_NOT_COMPRESSED;

    /**
     * One lazily created compressor per compression type, indexed by type id; see getCompressor.
     */
    private ICompressor[] compressors = new ICompressor[CompressionType.NUM_COMPRESSION_TYPES
            .getId()];

    /**
     * rxLength counts unconsumed bytes in rxBuffer from rxData, rxCompressedLength counts
     * unconsumed bytes in rxCompressedBuffer from rxCompressedData, and rxCompressedBodyLength is
     * the payload size of the compressed-stream frame being read.
     */
    private int rxLength, rxCompressedLength, rxCompressedBodyLength;
    /**
     * Holds raw input while rxFormat is uncompressed, and decompressed output while it is
     * compressed.
     */
    private byte rxBuffer[] = new byte[RX_BUFFER_SIZE];
    private byte txBuffer[] = new byte[TX_BUFFER_SIZE];
    /**
     * Destination when compressing a txBuffer chunk; bytes 0-1 receive the compression header
     * before it is sent.
     */
    private byte txCompressedBuffer[] = new byte[COMPRESSED_TX_BUFFER_SIZE];
    private byte txHeaderBuffer[] = new byte[HEADER_TX_BUFFER_SIZE];
    /**
     * Allocated on the first switch to compressed input.
     */
    private byte rxCompressedBuffer[];
    /**
     * Read positions in rxBuffer and rxCompressedBuffer; each parse pass resets its position to 0,
     * which works because unconsumed bytes are moved to the start of the buffer whenever a pass
     * stops.
     */
    private int rxData;
    private int rxCompressedData;
    private CompressedState rxCompressedState = CompressedState.RX_COMPRESSED_STATE_GET_HEADER;
    private CompressionType rxCompressionType, txCompressionType;
    /**
     * Start byte of the current compressed-stream frame and, for link frames, the type byte that
     * followed it.
     */
    private byte rxCompressedStart, rxCompressedLinkLevelType;
    private RxState rxState = RxState.RX_STATE_GET_START;
    /**
     * Subject and body sizes of the message being received; txBodyLength is the part of the
     * outgoing body still to be copied into compressed chunks.
     */
    private int rxSubjectLength, rxBodyLength, txBodyLength;
    /**
     * Bytes after the start byte that processRxData must hold before parsing; validateHeader
     * narrows it to the header alone when the body length was implied by the start byte.
     */
    private int rxHeaderLength;
    private byte rxStart;
    private CachedHeaderFields rxHeaderFields = new CachedHeaderFields();
    private CachedHeaderFields txHeaderFields = new CachedHeaderFields();
    private HeapMessage rxMessage, txMessage;
    /**
     * Raised by validateStart or validateCompressedHeader when a start byte belongs to the other
     * format; that byte is left unconsumed so the other parser reads it.
     */
    private boolean rxFormatSwitched;
    private int txSubjectLength;
    /**
     * txFormat and txCompressionType are what is sent now, txIdealFormat and
     * txIdealCompressionType what the peer last asked for; constructTxBuffers moves the former
     * toward the latter before each message.
     */
    private Format txFormat;
    private Format txIdealFormat;
    private CompressionType txIdealCompressionType;
    /**
     * Arrival time of the last heartbeat, from System.currentTimeMillis.
     */
    private long rxLastHeartbeat;
    private TxCompressedState txCompressedState = TxCompressedState.TX_COMPRESSED_STATE_GET_START_HEADER_AND_SUBJECT;
    /**
     * Read position in the outgoing body while it is spread across compressed chunks.
     */
    private int txReadHelperIdx;

    /**
     * May be null, as the no-argument constructor passes; set-Nagle requests are then parsed but
     * not applied.
     */
    private final IProtocolCallback protocolCallback;

    private IHeapMessageFactory heapMessageFactory;

    public IHeapMessageFactory getHeapMessageFactory() {
        return heapMessageFactory;
    }

    /**
     * Used by validateHeader to create each received message, so a replacement takes effect from
     * the next header parsed.
     */
    public void setHeapMessageFactory(IHeapMessageFactory heapMessageFactory) {
        this.heapMessageFactory = heapMessageFactory;
    }

    public BMSProtocol() {
        this(null);
    }

    public BMSProtocol(IProtocolCallback protocolCallback) {
        this.protocolCallback = protocolCallback;

        this.heapMessageFactory = new HeapMessageFactory();
    }

    /**
     * @param params
     * @see com.ralnotro.middleware.protocols.IEncodingProtocol#initialize(com.ralnotro.middleware.protocols.ProtocolParams)
     */
    @Override
    public void initialize(ProtocolParams params) {
        // Names are compared with String.equals, so case matters. Outgoing: anything other than
        // the three compressor names, None included, sends uncompressed. Incoming: None asks for
        // uncompressed and any unknown name asks for FORMAT_UNSPECIFIED, which heartbeats still
        // announce but processLinkLevelMessage on the receiving side ignores.
        String rdcCompressionString = "Rdc";
        String nullCompressionString = "Null";
        String zlibCompressionString = "Zlib";
        String noneCompressionString = "None";

        if (params.outgoingCompression.equals(rdcCompressionString)) {
            this.txFormat = Format.FORMAT_COMPRESSED;
            this.txIdealFormat = Format.FORMAT_COMPRESSED;
            this.txCompressionType = CompressionType.COMPRESSION_TYPE_RDC;
            this.txIdealCompressionType = CompressionType.COMPRESSION_TYPE_RDC;
        }
        else if (params.outgoingCompression.equals(nullCompressionString)) {
            this.txFormat = Format.FORMAT_COMPRESSED;
            this.txIdealFormat = Format.FORMAT_COMPRESSED;
            this.txCompressionType = CompressionType.COMPRESSION_TYPE_NULL;
            this.txIdealCompressionType = CompressionType.COMPRESSION_TYPE_NULL;
        }
        else if (params.outgoingCompression.equals(zlibCompressionString)) {
            this.txFormat = Format.FORMAT_COMPRESSED;
            this.txIdealFormat = Format.FORMAT_COMPRESSED;
            this.txCompressionType = CompressionType.COMPRESSION_TYPE_ZLIB;
            this.txIdealCompressionType = CompressionType.COMPRESSION_TYPE_ZLIB;
        }
        else {
            this.txFormat = Format.FORMAT_NOT_COMPRESSED;
            this.txIdealFormat = Format.FORMAT_NOT_COMPRESSED;
        }

        if (params.incomingCompression.equals(rdcCompressionString)) {
            this.rxIdealFormat = Format.FORMAT_COMPRESSED;
            this.rxIdealCompressionType = CompressionType.COMPRESSION_TYPE_RDC;
        }
        else if (params.incomingCompression.equals(nullCompressionString)) {
            this.rxIdealFormat = Format.FORMAT_COMPRESSED;
            this.rxIdealCompressionType = CompressionType.COMPRESSION_TYPE_NULL;
        }
        else if (params.incomingCompression.equals(zlibCompressionString)) {
            this.rxIdealFormat = Format.FORMAT_COMPRESSED;
            this.rxIdealCompressionType = CompressionType.COMPRESSION_TYPE_ZLIB;
        }
        else if (params.incomingCompression.equals(noneCompressionString)) {
            this.rxIdealFormat = Format.FORMAT_NOT_COMPRESSED;
        }
        else {
            this.rxIdealFormat = Format.FORMAT_UNSPECIFIED;
        }

        canRemoteEndSetNagle = params.canRemoteEndSetNagle;
        // An assignment failure is swallowed and initialization still completes.
        try {
            remoteNagleMode.assign(params.remoteNagleMode);
        }
        catch (MiddlewareException e) {
            // pass
        }
    }

    /**
     * @see com.ralnotro.middleware.protocols.IEncodingProtocol#constructTxBuffers(com.ralnotro.middleware.system.HeapMessage,
     *      java.util.List)
     */
    @Override
    public void constructTxBuffers(HeapMessage message, List<byte[]> buffers) {
        // buildStartAndHeader reads body, subject, request id, type and status code from
        // txMessage.
        txMessage = message;

        int txLength;
        int bufferIdx;
        int serializedLength;

        // Format changes apply here, before a message starts: leaving compressed mode waits until
        // the compressed state is back at a message start, while entering it resets that state and
        // takes the requested compression type.
        if (txFormat != txIdealFormat) {
            if (Format.FORMAT_COMPRESSED == txFormat) {
                if (TxCompressedState.TX_COMPRESSED_STATE_GET_START_HEADER_AND_SUBJECT == txCompressedState) {
                    txFormat = Format.FORMAT_NOT_COMPRESSED;
                }
            }
            else {
                txFormat = Format.FORMAT_COMPRESSED;
                txCompressionType = txIdealCompressionType;
                txCompressedState = TxCompressedState.TX_COMPRESSED_STATE_GET_START_HEADER_AND_SUBJECT;
            }
        }
        else if (Format.FORMAT_COMPRESSED == txFormat) {
            txCompressionType = txIdealCompressionType;
        }

        // The set-Nagle frame is an unwrapped link-layer frame queued ahead of the message, so it
        // precedes it on the wire; if building it fails the flag stays clear and the next message
        // tries again.
        if (!hasPostedRemoteNagleMessage && remoteNagleMode.isInitialized() && buildRemoteNagleMessage()) {
            appendTxBuffer(buffers, remoteNagleMessageBuilder.getMessage(), 0, remoteNagleMessageBuilder.getLength());
            hasPostedRemoteNagleMessage = true;
        }

        switch (txFormat) {
        case FORMAT_NOT_COMPRESSED: {
            // The uncompressed path sends bytes exactly as built, with no compression framing
            // around them.
            byte[] buffer = txHeaderBuffer;
            int startAndHeaderLength = buildStartAndHeader(buffer, 0);
            // With a subject, three separate copies are queued (start and header, subject bytes,
            // body); a null body array is skipped by appendTxBuffer.
            if (txSubjectLength > 0) {
                appendTxBuffer(buffers, buffer, 0, startAndHeaderLength);
                appendTxBuffer(buffers, txMessage.getSubject().get(), 0, txSubjectLength);
                appendTxBuffer(buffers, txMessage.getMessage(), 0, txMessage.getLength());
            }
            else {
                // Without a subject, header and body share one newly allocated array; e.g. a
                // 4-byte header and a 10-byte body give a single 14-byte buffer.
                int allocatedLength = startAndHeaderLength + txMessage.getLength();

                byte[] newBuffer = new byte[allocatedLength];

                System.arraycopy(buffer, 0, newBuffer, 0, startAndHeaderLength);
                if (txMessage.getMessage() != null) {
                    System.arraycopy(txMessage.getMessage(), 0, newBuffer, startAndHeaderLength,
                            txMessage.getLength());
                }
                buffers.add(newBuffer);
            }
        }
            break;

        case FORMAT_COMPRESSED: {
            // keep looping until we finish posting this message or until
            // we exceed max buffer size
            do {
                // Each pass builds one compression-layer frame of at most 4096 payload bytes: the
                // first carries start, header, subject and the first body bytes, later ones body
                // only. E.g. a 5-byte header, no subject and a 10000-byte body give payloads of
                // 4096, 4096 and 1813 bytes.
                txLength = 0;
                bufferIdx = 2; // skipping the compressed header

                boolean isFinished = false;

                // keep looping until we fill the compressed buffer
                while (!isFinished) {
                    switch (txCompressedState

                    ) {
                    // The header is built at offset 2 of txBuffer and describes the whole body,
                    // even when that body is spread over several frames.
                    case TX_COMPRESSED_STATE_GET_START_HEADER_AND_SUBJECT: {
                        // build start & header
                        serializedLength = buildStartAndHeader(txBuffer, bufferIdx);
                        bufferIdx += serializedLength;
                        txLength += serializedLength;

                        if (txSubjectLength > 0) {
                            System.arraycopy(txMessage.getSubject().get(), 0, txBuffer, bufferIdx, txSubjectLength);
                            bufferIdx += txSubjectLength;
                            txLength += txSubjectLength;
                        }

                        // txBodyLength counts down as body bytes are copied, and the outer
                        // do-while repeats while any remain.
                        txBodyLength = txMessage.getLength();

                        if (0 == txBodyLength) {
                            // no body
                            txCompressedState = TxCompressedState.TX_COMPRESSED_STATE_GET_START_HEADER_AND_SUBJECT;
                            isFinished = true;
                        }
                        else {
                            txReadHelperIdx = 0;
                            txCompressedState = TxCompressedState.TX_COMPRESSED_STATE_GET_BODY;
                        }
                    }
                        break;

                    case TX_COMPRESSED_STATE_GET_BODY: {
                        // A header and subject that already filled the chunk end it at once; the
                        // body then starts in the next frame.
                        if (TX_BUFFER_SIZE - 2 == txLength) {
                            isFinished = true;
                            break;
                        }

                        // Copies up to the space left in the 4096-byte payload area, e.g. 4091
                        // bytes after a 5-byte header.
                        int lengthToCopy = Math.min(TX_BUFFER_SIZE - 2 - txLength, txBodyLength);
                        System.arraycopy(txMessage.getMessage(), txReadHelperIdx, txBuffer, bufferIdx, lengthToCopy);
                        txReadHelperIdx += lengthToCopy;
                        bufferIdx += lengthToCopy;
                        txLength += lengthToCopy;
                        txBodyLength -= lengthToCopy;

                        if (0 == txBodyLength) {
                            txCompressedState = TxCompressedState.TX_COMPRESSED_STATE_GET_START_HEADER_AND_SUBJECT;
                            isFinished = true;
                        }
                    }
                        break;

                    default:
                        assert false;
                        break;

                    }
                }

                // txLength counts payload bytes from txBuffer index 2; the two bytes before them
                // are filled with the header once the compression outcome is known.
                if (txLength > 0) {
                    int[] compressedLength = new int[1];

                    CompressionType compressionTypeUsed = CompressionType.COMPRESSION_TYPE_NULL;
                    boolean compressionSuccess = false;
                    boolean zeroCompressedLength;

                    // try to compress data
                    if (CompressionType.COMPRESSION_TYPE_NULL != txCompressionType &&
                            txLength >= MIN_BODY_LENGTH_TO_COMPRESS) {
                        // Compressed output is written from index 2 of txCompressedBuffer, leaving
                        // the same two bytes of header room as txBuffer.
                        ICompressor compressor = getCompressor(txCompressionType);

                        switch (compressor.compress(txCompressedBuffer, 2, COMPRESSED_TX_BUFFER_SIZE - 2, txBuffer, 2,
                                                    txLength, compressedLength)) {
                        case STATUS_CODE_SUCCESS:
                            // Output that is not smaller than the input is discarded, so
                            // compression never makes a frame larger.
                            if (compressedLength[0] < txLength) {
                                compressionSuccess = true;
                                compressionTypeUsed = txCompressionType;
                            }
                            else {
                                compressedLength[0] = 0;
                            }
                            break;

                        case STATUS_CODE_BUFFER_OVERFLOW:
                            // fall to uncompressed path
                            compressedLength[0] = 0;
                            break;

                        default:
                            break;
                        }
                    }

                    // A zero length here means no compressor ran or its output was dropped; the
                    // chunk then goes out raw, with type NULL and length txLength.
                    zeroCompressedLength = (0 == compressedLength[0]);

                    if (zeroCompressedLength) {
                        compressedLength[0] = txLength;
                        compressionTypeUsed = CompressionType.COMPRESSION_TYPE_NULL;
                    }

                    // Post data
                    char compressedHeader = 0;

                    // The length field stores length minus one, so a full 4096-byte chunk writes
                    // 4095 (0xFFF) and a 1-byte chunk writes 0; the receiver adds the one back.
                    compressedHeader = CompressionLayerStartBitmap.start.set(compressedHeader,
                                                                             CompressionLayerStartBitmap.START_VALUE);
                    compressedHeader = CompressionLayerStartBitmap.compressionType.set(compressedHeader,
                                                                                       compressionTypeUsed.getId());
                    compressedHeader = CompressionLayerStartBitmap.bodyLength.set(compressedHeader,
                                                                                  compressedLength[0] - 1);

                    // The header goes into whichever buffer is about to be sent, in network
                    // (big-endian) order so its first byte carries the start bits.
                    if (CompressionType.COMPRESSION_TYPE_NULL == compressionTypeUsed) {
                        MessageHandler.writeNetworkOrderFromUShort(compressedHeader, txBuffer, 0);
                    }
                    else {
                        MessageHandler.writeNetworkOrderFromUShort(compressedHeader, txCompressedBuffer, 0);
                    }

                    if (zeroCompressedLength) {
                        // Buffer not compressed, send the uncompressed buffer from the first byte
                        appendTxBuffer(buffers, txBuffer, 0, txLength + 2);
                    }
                    else if (compressionSuccess) {
                        // Buffer compressed send compressed buffer
                        appendTxBuffer(buffers, txCompressedBuffer, 0, compressedLength[0] + 2);
                    }
                }
            }
            while (txCompressedState == TxCompressedState.TX_COMPRESSED_STATE_GET_BODY && 0 != txBodyLength);
        }
            break;

        // A FORMAT_UNSPECIFIED send format queues no buffers for the message.
        case FORMAT_UNSPECIFIED:
            break;

        default:
            assert false;
            break;
        }
    }

    /**
     * Reused by every buildRemoteNagleMessage call; appendTxBuffer copies its bytes out before it
     * can be reset again.
     */
    MessageBuilder remoteNagleMessageBuilder = new MessageBuilder();

    /**
     * Appends a placeholder start byte, the set-Nagle type byte and the one-byte mode, then
     * patches the start byte with the link-layer value and a payload length of 1, the bytes after
     * the type. Returns false as soon as an append fails.
     */
    boolean buildRemoteNagleMessage() {
        assert remoteNagleMode.isInitialized();

        remoteNagleMessageBuilder.reset();
        int startOffset = remoteNagleMessageBuilder.getLength();
        byte start = 0;
        try {
            remoteNagleMessageBuilder.appendUByte((short) start);
        }
        catch (MiddlewareException e) {
            return false;
        }

        try {
            remoteNagleMessageBuilder.appendUByte((short) LinkLayerType.LINK_LAYER_TYPE_SET_NAGLE.getId());
        }
        catch (MiddlewareException e) {
            return false;
        }

        int payloadOffset = (int) remoteNagleMessageBuilder.getLength();
        try {
            remoteNagleMessageBuilder.appendUByte((short) this.remoteNagleMode.getValue());
        }
        catch (MiddlewareException e) {
            return false;
        }

        start = LinkLayerStartBitmap.start.set(start, LinkLayerStartBitmap.START_VALUE);
        int payloadLength = remoteNagleMessageBuilder.getLength() - payloadOffset;
        start = LinkLayerStartBitmap.bodyLength.set(start, payloadLength);

        remoteNagleMessageBuilder.getMessage()[startOffset] = start;
        return true;
    }

    /**
     * Queues a private copy of the range, so txBuffer, txHeaderBuffer and the other reused arrays
     * can be overwritten by the next message without altering buffers already queued; a null
     * source queues nothing.
     */
    private void appendTxBuffer(List<byte[]> buffers, byte buffer[], int offset, int length) {
        if (buffer == null) {
            return;
        }

        byte[] newBuffer = new byte[length];
        System.arraycopy(buffer, offset, newBuffer, 0, length);
        buffers.add(newBuffer);
    }

    /**
     * Writes the start byte at offset and the header bitmap after it, then in order: request-id
     * bitmap, id length and id bytes; message type (2 bytes little-endian); response context (0,
     * 1, 2 or 4 bytes); subject length; status code; explicit body length. validateHeader reads
     * them in the same order. Returns the bytes written including the start byte, and sets
     * txSubjectLength.
     */
    private int buildStartAndHeader(byte buffer[], int offset) {

        int headerBitmapIdx = offset + 1;
        int dataIdx = offset + 1 + 1;
        // Cleared because txHeaderBuffer and txBuffer are reused, so flags from the previous
        // header could otherwise remain.
        buffer[headerBitmapIdx] = 0;

        RequestId requestId = txMessage.getRequestId();
        byte requestAttributes = requestId.getAttributes();

        int requestIdLength = requestId.getLength();
        int requestIdBitmapIdx = -1;

        // A request-id section is written when the id has bytes or attribute bit 0 is set; its
        // bitmap slot is reserved now and filled after the message type, since the response
        // context it describes follows the type.
        if ((requestAttributes & 1) != 0 ||
                requestIdLength > 0) {
            HeaderBitmap.requestIdPresent.set(buffer, headerBitmapIdx, 1);

            requestIdBitmapIdx = dataIdx++;
            buffer[dataIdx++] = (byte) requestIdLength;
            if (requestIdLength > 0) {
                System.arraycopy(requestId.getRequestId(), 0, buffer, dataIdx, requestIdLength);
                dataIdx += requestIdLength;
            }
        }

        // Message type is only written when it differs from the cached one
        char type = txMessage.getMessageType();
        // txHeaderFields starts at 0, so a first message of type 0 sends no type field and the
        // receiver's cached 0 applies.
        if (type != txHeaderFields.type) {
            HeaderBitmap.messageTypePresent.set(buffer, headerBitmapIdx, 1);

            MessageHandler.writeLittleEndianFromUShort(type, buffer, dataIdx);
            txHeaderFields.type = type;
            dataIdx += 2;
        }

        if (-1 != requestIdBitmapIdx) {
            byte requestIdBitmap = 0;

            requestIdBitmap = RequestIdBitmap.attributes.set(requestIdBitmap, requestAttributes);
            // A response context is always flagged inside the section, even when it turns out to
            // be the cached value.
            requestIdBitmap = RequestIdBitmap.responseContextPresent.set(requestIdBitmap, 1);

            // Only the low 32 bits are kept, read as an unsigned value.
            long responseContext = requestId.getEndPointAddress() & 0xFFFFFFFFL;

            // Matching the last context sent writes no bytes and size code 2; otherwise the
            // smallest of 1, 2 or 4 little-endian bytes is used, e.g. 0x1234 goes out as 0x34 0x12
            // with size code 1, and it becomes the new cached value.
            if (responseContext == txHeaderFields.responseContext) {
                requestIdBitmap = RequestIdBitmap.responseContextLength.set(requestIdBitmap,
                                                                           RequestIdBitmap.RESPONSE_CONTEXT_LENGTH_USE_CACHED_VALUE);
            }
            else {
                int sizeInBytes;

                if (responseContext <= 0xFF) {
                    sizeInBytes = 1;
                    buffer[dataIdx] = 0;
                    buffer[dataIdx] |= responseContext;
                }
                else if (responseContext <= 0xFFFF) {
                    sizeInBytes = 2;
                    MessageHandler.writeLittleEndianFromUShort((char) responseContext, buffer, dataIdx);
                }
                else {
                    sizeInBytes = 4;
                    MessageHandler.writeLittleEndianFromUInt(responseContext, buffer, dataIdx);
                }

                dataIdx += sizeInBytes;

                requestIdBitmap = RequestIdBitmap.responseContextLength.set(requestIdBitmap, sizeInBytes - 1);
                txHeaderFields.responseContext = responseContext;
            }

            buffer[requestIdBitmapIdx] = requestIdBitmap;
        }

        // constructTxBuffers reads txSubjectLength after this call returns; the length travels as
        // a single byte.
        txSubjectLength = txMessage.getSubject().getLength();
        if (txSubjectLength > 0) {
            HeaderBitmap.subjectPresent.set(buffer, headerBitmapIdx, 1);
            buffer[dataIdx++] = (byte) txSubjectLength;
        }

        StatusCode statusCode = txMessage.getStatusCode();
        if (statusCode != StatusCode.STATUS_CODE_SUCCESS) {
            HeaderBitmap.statusCodePresent.set(buffer, headerBitmapIdx, 1);
            buffer[dataIdx++] = (byte) statusCode.getCode();
        }

        int startAndHeaderLength;
        int bodyLength = txMessage.getLength();

        // If dataIdx - 1 plus the body fits in the 63 that the start byte's 6-bit count can hold,
        // the body length is implied by that count; e.g. offset 0, bitmap only (dataIdx 2) and a
        // 10-byte body give 11, so no length bytes follow. Otherwise 1, 2 or 4 little-endian bytes
        // are written and the count covers the header only.
        if (((dataIdx - 1) + bodyLength) <= MessageLayerStartBitmap.length.getMaxValue()) {
            HeaderBitmap.bodyLength.set(buffer, headerBitmapIdx, HeaderBitmap.BODY_LENGTH_0_BYTES);
            startAndHeaderLength = bodyLength;
        }
        else if (bodyLength <= 0xff) {
            HeaderBitmap.bodyLength.set(buffer, headerBitmapIdx, HeaderBitmap.BODY_LENGTH_1_BYTE);
            buffer[dataIdx++] = (byte) bodyLength;
            startAndHeaderLength = 0;
        }
        else if (bodyLength <= 0xFFFF) {
            HeaderBitmap.bodyLength.set(buffer, headerBitmapIdx, HeaderBitmap.BODY_LENGTH_2_BYTES);
            MessageHandler.writeLittleEndianFromUShort((char) bodyLength, buffer, dataIdx);
            dataIdx += 2;
            startAndHeaderLength = 0;
        }
        else {
            assert (bodyLength <= 0xFFFFFFFFl);
            HeaderBitmap.bodyLength.set(buffer, headerBitmapIdx, HeaderBitmap.BODY_LENGTH_4_BYTES);
            MessageHandler.writeLittleEndianFromUInt(bodyLength, buffer, dataIdx);
            dataIdx += 4;
            startAndHeaderLength = 0;
        }

        // startAndHeaderLength now covers start byte, header and, when implied, the body, so the
        // start field stores it minus one, the count after the start byte; the example above
        // stores 11.
        startAndHeaderLength += (dataIdx - offset);

        buffer[offset] = 0;
        buffer[offset] = MessageLayerStartBitmap.start.set(buffer[offset], MessageLayerStartBitmap.START_VALUE);
        buffer[offset] = MessageLayerStartBitmap.length.set(buffer[offset],
                                                            (byte) (startAndHeaderLength - 1));

        // The body is never included in the return value, even when its length is implied.
        return (dataIdx - offset);
    }

    /**
     * @see com.ralnotro.middleware.protocols.IEncodingProtocol#buildHeartbeatMessage(byte[], int)
     */
    @Override
    public int buildHeartbeatMessage(byte buffer[], int offset) {
        // Writes start byte, heartbeat type, the format this side wants to receive and, for a
        // compressed format, the compression type id. The start byte's length counts the bytes
        // after the type (1 or 2), and the return value is the total written (3 or 4), which the
        // caller's buffer must have room for from offset.
        int dataIdx = offset + 1;
        buffer[dataIdx++] = LinkLayerType.LINK_LAYER_TYPE_HEARTBEAT.getId();
        buffer[dataIdx++] = (byte) rxIdealFormat.getId();

        if (Format.FORMAT_COMPRESSED == rxIdealFormat) {
            buffer[dataIdx++] = (byte) rxIdealCompressionType.getId();
        }

        buffer[offset] = 0;
        buffer[offset] = LinkLayerStartBitmap.start.set(buffer[offset], LinkLayerStartBitmap.START_VALUE);
        buffer[offset] = LinkLayerStartBitmap.bodyLength.set(buffer[offset],
                                                             dataIdx - offset - 1 /* start */- 1 /* length */);

        return (dataIdx - offset);
    }

    /**
     * @throws MiddlewareException
     * @see com.ralnotro.middleware.protocols.IEncodingProtocol#onRxBuffer(byte[], int)
     */
    @Override
    public void onRxBuffer(byte buffer[], int size) throws MiddlewareException {
        // Copies input in slices no larger than the space left in the current buffer and parses
        // each slice before taking the next, so one large read takes several passes and rxFormat
        // may change between them.
        int bytesProcessed = 0;
        int bytesLeft;
        // Snapshots taken before parsing, used only in the exception text if parsing fails.
        int debugRxCompressedLength = rxCompressedLength;
        int debugRxCompressedBodyLength = rxCompressedBodyLength;
        int debugRxLength = rxLength;
        int debugRxBodyLength = rxBodyLength;

        while (bytesProcessed != size) {
            switch (rxFormat) {
            case FORMAT_NOT_COMPRESSED:
                // Space is taken as COMPRESSED_RX_BUFFER_SIZE minus what rxBuffer already holds,
                // e.g. 4098 - 10 = 4088 bytes when 10 are pending.
                bytesLeft = COMPRESSED_RX_BUFFER_SIZE - rxLength;
                if (bytesProcessed + bytesLeft > size) {
                    bytesLeft = size - bytesProcessed;
                }

                System.arraycopy(buffer, bytesProcessed, rxBuffer, rxLength, bytesLeft);

                // Any result other than OK ends parsing with an exception carrying the earlier
                // lengths and a hex dump of the input; parser state stays where it stopped.
                if (CompletionResult.COMPLETION_RESULT_OK != processRxBuffers(bytesLeft)) {
                    throw new MiddlewareException(StatusCode.STATUS_CODE_FAILURE, "rxLength: " + debugRxLength
                            + ", rxBodyLength: " + debugRxBodyLength + "\ndata:\n"
                            + DebugUtils.bufferToHexDumpStringSimple(buffer, size, 32));
                }

                bytesProcessed += bytesLeft;
                break;

            case FORMAT_COMPRESSED:
                bytesLeft = COMPRESSED_RX_BUFFER_SIZE - rxCompressedLength;
                if (bytesProcessed + bytesLeft > size) {
                    bytesLeft = size - bytesProcessed;
                }

                System.arraycopy(buffer, bytesProcessed, rxCompressedBuffer, rxCompressedLength, bytesLeft);

                if (CompletionResult.COMPLETION_RESULT_OK != processRxBuffers(bytesLeft)) {
                    throw new MiddlewareException(StatusCode.STATUS_CODE_FAILURE, "rxCompressedLength: "
                            + debugRxCompressedLength + ", rxCompressedBodyLength: " + debugRxCompressedBodyLength
                            + "\ndata:\n" + DebugUtils.bufferToHexDumpStringSimple(buffer, size, 32));
                }

                bytesProcessed += bytesLeft;
                break;

            case FORMAT_UNSPECIFIED:
                break;

            default:
                assert false;
                break;
            }
        }
    }

    /**
     * Feeds the newly copied bytes to the parser for rxFormat. When that parser stops at a start
     * byte of the other layer, the unconsumed bytes from its read position are moved to the start
     * of the other buffer and parsed there, repeating until a parser stops without switching.
     * Returns the last parser's result.
     */
    private CompletionResult processRxBuffers(int dataLength) {
        int bytesLeft;
        CompletionResult result = CompletionResult.COMPLETION_RESULT_OK;
        boolean isFinished = false;

        bytesLeft = dataLength;
        rxFormatSwitched = false;

        while (!isFinished) {
            switch (rxFormat) {
            case FORMAT_NOT_COMPRESSED:
                // The new bytes were copied in at the old rxLength, so adding them makes them
                // visible to processRxData.
                rxLength += bytesLeft;
                result = processRxData();

                if (rxFormatSwitched) {
                    if (null == rxCompressedBuffer) {
                        // lazy allocation of the buffer
                        rxCompressedBuffer = new byte[COMPRESSED_RX_BUFFER_SIZE];
                    }

                    // need to move rxBuffer to rxCompressedBuffer
                    System.arraycopy(rxBuffer, rxData, rxCompressedBuffer, 0, rxLength);
                    // The compression header that triggered the switch was not consumed, so it is
                    // the first of the moved bytes and is parsed first.
                    bytesLeft = rxLength;
                    rxLength = 0;

                    rxFormatSwitched = false;
                    rxFormat = Format.FORMAT_COMPRESSED;
                }
                else {
                    isFinished = true;
                }
                break;

            case FORMAT_COMPRESSED:
                rxCompressedLength += bytesLeft;
                result = processRxCompressedData();

                if (rxFormatSwitched) {
                    // need to move rxCompressedBuffer to rxBuffer
                    System.arraycopy(rxCompressedBuffer, rxCompressedData, rxBuffer, 0, rxCompressedLength);
                    // Likewise the message-layer start byte that triggered the switch is the first
                    // moved byte.
                    bytesLeft = rxCompressedLength;
                    rxCompressedLength = 0;

                    rxFormatSwitched = false;
                    rxFormat = Format.FORMAT_NOT_COMPRESSED;
                }
                else {
                    isFinished = true;
                }
                break;

            default:
                // Any other format makes the caller treat the stream as broken.
                result = CompletionResult.COMPLETION_RESULT_CLOSE_SOCKET;
                break;
            }
        }

        return result;
    }

    /**
     * Out-parameter for the decompressor, reused across frames.
     */
    private int decompressedLength[] = new int[1];

    /**
     * Parses rxCompressedBuffer from index 0 as a run of frames: a link frame is handled in place,
     * a compression frame is decompressed onto the end of rxBuffer and handed to processRxData.
     * When a frame is incomplete it moves the leftover bytes to index 0, where the next call,
     * starting again at 0, finds them.
     */
    private CompletionResult processRxCompressedData() {
        boolean isFinished = false;

        rxCompressedData = 0;

        while (!isFinished) {
            switch (rxCompressedState) {
            case RX_COMPRESSED_STATE_GET_HEADER:
                // Two bytes are enough to classify any frame here: a link frame's start and type
                // bytes, or the whole compression header.
                if (rxCompressedLength < 2) {
                    if (rxCompressedLength > 0 && rxCompressedData != 0) {
                        // need to copy the data that we have back to the begining of the buffer
                        System.arraycopy(rxCompressedBuffer, rxCompressedData, rxCompressedBuffer, 0, rxCompressedLength);
                    }

                    isFinished = true;
                    continue;
                }

                if (StatusCode.STATUS_CODE_SUCCESS != validateCompressedHeader()) {
                    return CompletionResult.COMPLETION_RESULT_CLOSE_SOCKET;
                }

                // A message-layer start ends the compressed stream; returning here keeps the state
                // at GET_HEADER and rxCompressedData on that byte so processRxBuffers can move it.
                if (rxFormatSwitched) {
                    return CompletionResult.COMPLETION_RESULT_OK;
                }

                rxCompressedState = CompressedState.RX_COMPRESSED_STATE_GET_BODY;

                // fall down to case RX_COMPRESSED_STATE_GET_BODY
            case RX_COMPRESSED_STATE_GET_BODY:
                // rxCompressedLength no longer includes the header, so this waits for the whole
                // payload, e.g. 100 bytes when the length field read 99.
                if (rxCompressedLength < rxCompressedBodyLength) {
                    if (rxCompressedLength > 0 && rxCompressedData != 0) {
                        // need to copy the data that we have back to the begining of the buffer
                        System.arraycopy(rxCompressedBuffer, rxCompressedData, rxCompressedBuffer, 0, rxCompressedLength);
                    }

                    isFinished = true;
                    continue;
                }

                // Link frames appear unwrapped between compression frames, and their payload is
                // handled directly without decompression.
                if (LinkLayerStartBitmap.START_VALUE == StartBitmap.start.getShifted(rxCompressedStart)) {
                    // this is a link level message, process it right away
                    if (StatusCode.STATUS_CODE_SUCCESS != processLinkLevelMessage(rxCompressedLinkLevelType,
                                                                                  rxCompressedBuffer, rxCompressedData,
                                                                                  rxCompressedBodyLength)) {
                        return CompletionResult.COMPLETION_RESULT_CLOSE_SOCKET;
                    }
                }
                else {
                    // Decompressed bytes land after any message bytes still pending in rxBuffer,
                    // so one message may span several compression frames; the decompressor is
                    // given the space left up to RX_BUFFER_SIZE.
                    if (StatusCode.STATUS_CODE_SUCCESS != getCompressor(rxCompressionType)
                            .decompress(rxBuffer, rxLength, RX_BUFFER_SIZE - rxLength, rxCompressedBuffer,
                                        rxCompressedData, rxCompressedBodyLength, decompressedLength)) {
                        return CompletionResult.COMPLETION_RESULT_CLOSE_SOCKET;
                    }
                    rxLength += decompressedLength[0];

                    // processRxData runs with rxFormat still compressed, which makes validateStart
                    // refuse link-layer and compression-layer start bytes inside decompressed
                    // data.
                    if (CompletionResult.COMPLETION_RESULT_OK != processRxData()) {
                        return CompletionResult.COMPLETION_RESULT_CLOSE_SOCKET;
                    }
                }

                // Consumes the payload and returns to header parsing for the next frame within the
                // same pass.
                rxCompressedData += rxCompressedBodyLength;
                rxCompressedLength -= rxCompressedBodyLength;
                rxCompressedState = CompressedState.RX_COMPRESSED_STATE_GET_HEADER;
                break;

            default:
                assert false;
                break;
            }
        }

        return CompletionResult.COMPLETION_RESULT_OK;
    }

    /**
     * Parses rxBuffer from index 0 through start byte, header, optional subject and body, queuing
     * each finished message through forwardMessage. When a needed piece is incomplete it moves the
     * remaining bytes to index 0 and returns OK, keeping rxState so the next call resumes; a
     * malformed field returns CLOSE_SOCKET.
     */
    private CompletionResult processRxData() {
        boolean isFinished = false;
        int lengthToCopy;

        rxData = 0;

        while (!isFinished) {
            switch (rxState) {
            case RX_STATE_GET_START:
                if (rxLength < 1) {
                    isFinished = true;
                    continue;
                }

                // validateStart consumes the start byte, except a compression-layer start, which
                // it leaves in place after flagging the switch.
                if (StatusCode.STATUS_CODE_SUCCESS != validateStart()) {
                    return CompletionResult.COMPLETION_RESULT_CLOSE_SOCKET;
                }

                if (rxFormatSwitched) {
                    return CompletionResult.COMPLETION_RESULT_OK;
                }

                rxState = RxState.RX_STATE_GET_HEADER;

                // fall down to case RX_STATE_GET_HEADER
            case RX_STATE_GET_HEADER:
                // For a message whose body length is implied, rxHeaderLength still includes the
                // body at this point, so the whole message must be buffered before its header is
                // parsed.
                if (rxLength < rxHeaderLength) {
                    if (rxLength > 0 && rxData != 0) {
                        // need to copy the data that we have back to the begining of the buffer
                        System.arraycopy(rxBuffer, rxData, rxBuffer, 0, rxLength);
                    }

                    isFinished = true;
                    continue;
                }

                // Link frame: its first byte is the type and the rest is payload; both are
                // consumed here and no message is created.
                if (LinkLayerStartBitmap.START_VALUE == StartBitmap.start.getShifted(rxStart)) {
                    // this is a link level message, process it right away
                    if (StatusCode.STATUS_CODE_SUCCESS != processLinkLevelMessage(rxBuffer[rxData], rxBuffer,
                                                                                  rxData + 1, rxHeaderLength - 1)) {
                        return CompletionResult.COMPLETION_RESULT_CLOSE_SOCKET;
                    }

                    rxData += rxHeaderLength;
                    rxLength -= rxHeaderLength;
                    rxState = RxState.RX_STATE_GET_START;
                    continue;
                }

                if (StatusCode.STATUS_CODE_SUCCESS != validateHeader()) {
                    return CompletionResult.COMPLETION_RESULT_CLOSE_SOCKET;
                }

                if (0 != rxSubjectLength) {
                    rxState = RxState.RX_STATE_GET_SUBJECT;
                    continue;
                }

                // A message with no subject and no body is complete as soon as its header is
                // parsed.
                if (0 == rxBodyLength) {
                    if (!forwardMessage()) {
                        return CompletionResult.COMPLETION_RESULT_CLOSE_SOCKET;
                    }

                    rxState = RxState.RX_STATE_GET_START;
                    continue;
                }

                rxState = RxState.RX_STATE_GET_BODY;
                // fall down to case RX_STATE_GET_BODY
            case RX_STATE_GET_BODY:
                // Body bytes are appended as they arrive, so only the header and subject ever need
                // to fit in rxBuffer at once.
                if (0 == rxLength) {
                    isFinished = true;
                    continue;
                }

                // Takes the smaller of what is buffered and what is still missing, so bytes of the
                // next frame stay in rxBuffer; e.g. 30 buffered with 12 missing copies 12 and
                // leaves 18.
                lengthToCopy = Math.min(rxLength, rxBodyLength - rxMessage.getLength());
                rxMessage.append(rxBuffer, rxData, lengthToCopy);
                rxData += lengthToCopy;
                rxLength -= lengthToCopy;

                if (rxMessage.getLength() == rxBodyLength) {
                    if (!forwardMessage()) {
                        return CompletionResult.COMPLETION_RESULT_CLOSE_SOCKET;
                    }
                    // go to waiting stage
                    rxState = RxState.RX_STATE_GET_START;
                }

                // Loops again, so bytes left after a completed message are parsed from the next
                // start byte in the same call.
                break;

            case RX_STATE_GET_SUBJECT:
                // The subject is copied in one piece, so parsing waits until all of it is
                // buffered.
                if (rxLength < rxSubjectLength) {
                    if (rxLength > 0 && rxData != 0) {
                        // need to copy the data that we have back to the beginning of the buffer
                        System.arraycopy(rxBuffer, rxData, rxBuffer, 0, rxLength);
                    }

                    isFinished = true;
                    continue;
                }

                if (StatusCode.STATUS_CODE_SUCCESS != validateSubject()) {
                    return CompletionResult.COMPLETION_RESULT_CLOSE_SOCKET;
                }

                if (0 == rxBodyLength) {
                    if (!forwardMessage()) {
                        return CompletionResult.COMPLETION_RESULT_CLOSE_SOCKET;
                    }

                    rxState = RxState.RX_STATE_GET_START;
                    continue;
                }

                rxState = RxState.RX_STATE_GET_BODY;
                break;

            default:
                assert false;
            }
        }

        return CompletionResult.COMPLETION_RESULT_OK;
    }

    /**
     * Classifies the byte at rxData by its top two bits. Link and compression starts are refused
     * when rxFormat is compressed, that is when the bytes came out of decompression; a link start
     * must also carry version 0.
     */
    private StatusCode validateStart() {
        rxStart = rxBuffer[rxData];

        switch (StartBitmap.start.getShifted(rxStart)) {
        case LinkLayerStartBitmap.START_VALUE:
            // If format is compressed, it's invalid to receive link level messages
            if (Format.FORMAT_COMPRESSED == rxFormat) {
                return StatusCode.STATUS_CODE_FAILURE;
            }

            if (0 != LinkLayerStartBitmap.version.getShifted(rxStart)) {
                return StatusCode.STATUS_CODE_FAILURE;
            }

            // The extra one is the type byte; e.g. a heartbeat start with length 2 needs 3 more
            // bytes: type, format and compression type.
            rxHeaderLength = LinkLayerStartBitmap.bodyLength.getShifted(rxStart) + 1;
            ++rxData;
            --rxLength;
            break;

        case MessageLayerStartBitmap.START_VALUE:
            // No type byte follows a message-layer start, so its 6-bit count is used as is.
            rxHeaderLength = MessageLayerStartBitmap.length.getShifted(rxStart);
            ++rxData;
            --rxLength;
            break;

        case CompressionLayerStartBitmap.START_VALUE:
            // If format is compressed, it's invalid to receive any compression packet
            if (Format.FORMAT_COMPRESSED == rxFormat) {
                return StatusCode.STATUS_CODE_FAILURE;
            }

            // The start byte stays unconsumed so the compressed parser reads the complete 2-byte
            // header.
            rxFormatSwitched = true;
            break;

        default:
            return StatusCode.STATUS_CODE_FAILURE;
        }

        return StatusCode.STATUS_CODE_SUCCESS;
    }

    /**
     * Scratch id filled on each validateHeader call; it is never attached to a message itself,
     * only copied or replaced.
     */
    private RequestId tempRequestId = new RequestId();
    /**
     * Shared ids attached to every received message that has no id bytes, endpoint address -1 and
     * attributes 0 or 1, so all such messages reference the same object.
     */
    private final RequestId defaultUpdateRequestId = new RequestId();
    private final RequestId defaultUpdateRequestIdAttributeOn = new RequestId();

    /**
     * Parses the header at rxData, limited to rxHeaderLength bytes, in the order
     * buildStartAndHeader writes it, updating the cached type and response context, then creates
     * rxMessage sized for the body. Fails on a set version bit, a request id longer than 16 bytes,
     * fields that run past the header, or header bytes left over.
     */
    private StatusCode validateHeader() {
        byte headerBitmap, requestIdBitmap = 0;
        int headerBytesLeft;
        int headerOffset = rxData;

        int requestIdLength = 0;

        headerBytesLeft = rxHeaderLength;

        // The check happens before the post-decrement, so an empty header fails and otherwise one
        // byte is charged for the bitmap.
        if (0 == headerBytesLeft--) {
            return StatusCode.STATUS_CODE_FAILURE;
        }
        headerBitmap = rxBuffer[rxData++];

        if (HeaderBitmap.version.getShifted(headerBitmap) != 0) {
            return StatusCode.STATUS_CODE_FAILURE;
        }

        if (0 != HeaderBitmap.requestIdPresent.getUnshifted(headerBitmap)) {
            if (headerBytesLeft < (1 + 1)) {
                return StatusCode.STATUS_CODE_FAILURE;
            }
            headerBytesLeft -= (1 + 1);
            requestIdBitmap = rxBuffer[rxData++];
            // The id bytes are skipped here and copied later from headerOffset + 3, past the
            // header bitmap, request-id bitmap and length byte.
            requestIdLength = rxBuffer[rxData++];

            if (requestIdLength > 16) {
                return StatusCode.STATUS_CODE_FAILURE;
            }

            if (headerBytesLeft < requestIdLength) {
                return StatusCode.STATUS_CODE_FAILURE;
            }
            headerBytesLeft -= requestIdLength;

            rxData += requestIdLength;
        }

        if (0 != HeaderBitmap.messageTypePresent.getUnshifted(headerBitmap)) {
            if (headerBytesLeft < 2) {
                return StatusCode.STATUS_CODE_FAILURE;
            }
            headerBytesLeft -= 2;
            // Without the type flag the type cached from an earlier header is used.
            rxHeaderFields.type = MessageHandler.readLittleEndianToUShort(rxBuffer, rxData);
            rxData += 2;
        }

        // requestIdBitmap stays 0 without a request-id section, so a response context is only
        // parsed inside one.
        if (0 != RequestIdBitmap.responseContextPresent.getUnshifted(requestIdBitmap)) {
            // Code plus one is the byte count for codes 0, 1 and 3 (1, 2 and 4 bytes); code 2 is
            // set to 0 bytes and the cached context is kept.
            int responseContextLength = RequestIdBitmap.responseContextLength.getShifted(requestIdBitmap) + 1;

            switch (responseContextLength - 1) {
            case RequestIdBitmap.RESPONSE_CONTEXT_LENGTH_1_BYTE:
                rxHeaderFields.responseContext = rxBuffer[rxData] & 0xFF;
                break;

            case RequestIdBitmap.RESPONSE_CONTEXT_LENGTH_2_BYTES:
                rxHeaderFields.responseContext = MessageHandler.readLittleEndianToUShort(rxBuffer, rxData);
                break;

            case RequestIdBitmap.RESPONSE_CONTEXT_LENGTH_USE_CACHED_VALUE:
                // Use cached response context value
                responseContextLength = 0;
                break;

            case RequestIdBitmap.RESPONSE_CONTEXT_LENGTH_4_BYTES:
                rxHeaderFields.responseContext = MessageHandler.readLittleEndianToUInt(rxBuffer, rxData);
                break;

            default:
                assert false;
                return StatusCode.STATUS_CODE_FAILURE;
            }

            if (headerBytesLeft < responseContextLength) {
                return StatusCode.STATUS_CODE_FAILURE;
            }
            rxData += responseContextLength;
            headerBytesLeft -= responseContextLength;
        }

        if (0 != HeaderBitmap.subjectPresent.getUnshifted(headerBitmap)) {
            if (0 == headerBytesLeft--) {
                return StatusCode.STATUS_CODE_FAILURE;
            }
            // Read unsigned, so a subject can be up to 255 bytes.
            rxSubjectLength = rxBuffer[rxData++] & 0xFF;
        }
        else {
            rxSubjectLength = 0;
        }

        StatusCode statusCode = StatusCode.STATUS_CODE_SUCCESS;
        if (0 != HeaderBitmap.statusCodePresent.getUnshifted(headerBitmap)) {
            if (0 == headerBytesLeft--) {
                return StatusCode.STATUS_CODE_FAILURE;
            }
            int statusCodeId = rxBuffer[rxData++];
            statusCode = StatusCode.idToStatusCode(statusCodeId);
        }

        switch (HeaderBitmap.bodyLength.getShifted(headerBitmap)) {
        case HeaderBitmap.BODY_LENGTH_0_BYTES:
            // Implied body length: whatever the start byte counted beyond the parsed fields is
            // body, and rxHeaderLength shrinks to the fields alone; e.g. a count of 11 with only
            // the bitmap parsed gives a 10-byte body and header length 1.
            rxHeaderLength = rxData - headerOffset;
            rxBodyLength = headerBytesLeft;
            headerBytesLeft = 0;
            break;

        case HeaderBitmap.BODY_LENGTH_1_BYTE:
            if (0 == headerBytesLeft--) {
                return StatusCode.STATUS_CODE_FAILURE;
            }
            rxBodyLength = MessageHandler.readLittleEndianToUByte(rxBuffer, rxData);
            ++rxData;
            break;

        case HeaderBitmap.BODY_LENGTH_2_BYTES:
            if (headerBytesLeft < 2) {
                return StatusCode.STATUS_CODE_FAILURE;
            }
            rxBodyLength = MessageHandler.readLittleEndianToUShort(rxBuffer, rxData);
            rxData += 2;
            headerBytesLeft -= 2;
            break;

        case HeaderBitmap.BODY_LENGTH_4_BYTES:
            if (headerBytesLeft < 4) {
                return StatusCode.STATUS_CODE_FAILURE;
            }

            long bodyLength = MessageHandler.readLittleEndianToUInt(rxBuffer, rxData);
            // Lengths beyond Integer.MAX_VALUE are refused before the narrowing cast.
            if (bodyLength < 0 || bodyLength > Integer.MAX_VALUE) {
                return StatusCode.STATUS_CODE_FAILURE;
            }

            rxBodyLength = (int) bodyLength;

            rxData += 4;
            headerBytesLeft -= 4;
            break;

        default:
            assert false;
            return StatusCode.STATUS_CODE_FAILURE;
        }

        // Create message
        rxMessage = heapMessageFactory.createHeapMessage(rxHeaderFields.type, rxBodyLength);

        rxMessage.setMessageType(rxHeaderFields.type);
        rxMessage.setStatusCode(statusCode);

        // tempRequestId is re-initialized for every header before this message's fields are set on
        // it.
        tempRequestId.initialize();
        RequestId requestId = tempRequestId;

        if (0 != HeaderBitmap.requestIdPresent.getUnshifted(headerBitmap)) {
            if (0 != RequestIdBitmap.responseContextPresent.getUnshifted(requestIdBitmap)) {
                requestId.setRequestId(rxBuffer, headerOffset + 1 + 1 + 1, requestIdLength);
                requestId.setEndPointAddress((int) rxHeaderFields.responseContext);
            }
            else {
                requestId.setRequestId(rxBuffer, headerOffset + 1 + 1 + 1, requestIdLength);
            }

            requestId.setAttributes(RequestIdBitmap.attributes.getShifted(requestIdBitmap));
        }

        // Messages without id bytes and with endpoint address -1 share the preallocated ids for
        // attributes 0 and 1; every other case gets a new shallow copy, because tempRequestId is
        // reused by the next header.
        if (requestId.getRequestId().length == 0 && requestId.getEndPointAddress() == -1) {
            switch (requestId.getAttributes()) {
            case 0:
                requestId = defaultUpdateRequestId;
                break;

            case 1:
                requestId = defaultUpdateRequestIdAttributeOn;
                defaultUpdateRequestIdAttributeOn.setAttributes(1);
                break;

            default: {
                RequestId copyRequestId = new RequestId();
                copyRequestId.shallowCopy(requestId);
                requestId = copyRequestId;
                break;
            }
            }
        }
        else {
            RequestId copyRequestId = new RequestId();
            copyRequestId.shallowCopy(requestId);
            requestId = copyRequestId;
        }

        rxMessage.setRequestId(requestId);

        // Sanity check
        if (headerBytesLeft > 0) {
            return StatusCode.STATUS_CODE_FAILURE;
        }

        // rxData already sits past the header, so this only removes the header bytes from the
        // pending count; body bytes stay counted when the length was implied.
        rxLength -= rxHeaderLength;

        return StatusCode.STATUS_CODE_SUCCESS;
    }

    /**
     * Classifies the frame at rxCompressedData. A link frame must have version 0; its start and
     * type bytes are consumed and its 4-bit length becomes the payload size. A compression header
     * is read big-endian and its 12-bit field plus one becomes the payload size. A message-layer
     * start consumes nothing and flags the switch back.
     */
    private StatusCode validateCompressedHeader() {
        char compressedHeader;

        rxCompressedStart = rxCompressedBuffer[rxCompressedData];

        switch (StartBitmap.start.getShifted(rxCompressedStart)) {
        case LinkLayerStartBitmap.START_VALUE:
            if (LinkLayerStartBitmap.version.getShifted(rxCompressedStart) != 0) {
                return StatusCode.STATUS_CODE_FAILURE;
            }

            ++rxCompressedData;

            rxCompressedBodyLength = LinkLayerStartBitmap.bodyLength.getShifted(rxCompressedStart);
            rxCompressedLinkLevelType = rxCompressedBuffer[rxCompressedData++];

            // Start and type bytes are consumed together; the caller has already checked that both
            // are buffered.
            rxCompressedLength -= 2;
            break;

        case MessageLayerStartBitmap.START_VALUE:
            // message layer data - switch back to the uncompressed format
            rxFormatSwitched = true;
            break;

        case CompressionLayerStartBitmap.START_VALUE:
            compressedHeader = MessageHandler.readNetworkToHostOrderUShort(rxCompressedBuffer, rxCompressedData);
            rxCompressionType = CompressionType.idToCompressionType(
                    CompressionLayerStartBitmap.compressionType.getShifted(compressedHeader));
            // Type ids at or above NUM_COMPRESSION_TYPES are refused, since compressors is indexed
            // by type id.
            if (rxCompressionType.getId() >= CompressionType.NUM_COMPRESSION_TYPES.getId()) {
                return StatusCode.STATUS_CODE_FAILURE;
            }

            // E.g. a field of 99 means a 100-byte payload, and the maximum 4095 means 4096.
            rxCompressedBodyLength = CompressionLayerStartBitmap.bodyLength.getShifted(compressedHeader) + 1;
            rxCompressedData += 2;
            rxCompressedLength -= 2;
            break;

        default:
            return StatusCode.STATUS_CODE_FAILURE;
        }

        return StatusCode.STATUS_CODE_SUCCESS;
    }

    /**
     * Called only once rxSubjectLength bytes are buffered; the subject is set on rxMessage and
     * consumed.
     */
    private StatusCode validateSubject() {

        // Offset now points to the beginning of the subject
        rxMessage.setSubject(rxBuffer, rxData, rxSubjectLength);

        rxData += rxSubjectLength;
        rxLength -= rxSubjectLength;

        return StatusCode.STATUS_CODE_SUCCESS;
    }

    /**
     * Handles a link frame payload of bufferLength bytes at bufferOffset. A heartbeat records its
     * arrival time and adopts the peer's requested receive format as txIdealFormat, applied by
     * constructTxBuffers before the next message. A set-Nagle frame, when allowed, sets TCP
     * no-delay from its byte. Unknown types succeed with no effect, while an empty heartbeat or
     * set-Nagle payload fails, which closes the connection.
     */
    private StatusCode processLinkLevelMessage(byte type, byte buffer[], int bufferOffset, int bufferLength) {
        int bodyLength = bufferLength;
        int bodyOffset = bufferOffset;

        if (type == LinkLayerType.LINK_LAYER_TYPE_HEARTBEAT.getId()) {
            rxLastHeartbeat = System.currentTimeMillis();

            if (0 == bodyLength--) {
                return StatusCode.STATUS_CODE_FAILURE;
            }

            Format txIdealFormat = Format.idToFormat(buffer[bodyOffset++]);

            switch (txIdealFormat) {
            case FORMAT_NOT_COMPRESSED:
                this.txIdealFormat = txIdealFormat;
                break;

            case FORMAT_COMPRESSED: {
                if (0 == bodyLength--) {
                    return StatusCode.STATUS_CODE_FAILURE;
                }
                CompressionType txIdealCompressionType = CompressionType.idToCompressionType(buffer[bodyOffset++]);
                // An unknown compression type leaves both the previous format and compression type
                // in place.
                if (txIdealCompressionType.getId() < CompressionType.NUM_COMPRESSION_TYPES.getId()) {
                    // Commit new format only when no error occurred
                    this.txIdealFormat = txIdealFormat;
                    this.txIdealCompressionType = txIdealCompressionType;
                }
            }
                break;

            // Includes FORMAT_UNSPECIFIED, which a peer announces when its incoming compression
            // name matched none of the known ones; the send format stays as it was.
            default:
                // error, do nothing
                break;
            }
        }
        else if (type == LinkLayerType.LINK_LAYER_TYPE_SET_NAGLE.getId()) {
            if (canRemoteEndSetNagle) {
                if (0 == bodyLength--) {
                    return StatusCode.STATUS_CODE_INVALID_LENGTH;
                }

                boolean shouldEnableNagle = (0 != buffer[bodyOffset++]);
                // Nagle enabled means no-delay off, hence the inversion: a nonzero byte gives 0, a
                // zero byte gives 1.
                int noDelayValue = shouldEnableNagle ? 0 : 1;

                if (protocolCallback != null) {
                    protocolCallback.setTcpNoDelay(noDelayValue);
                }
            }
        }
        return StatusCode.STATUS_CODE_SUCCESS;
    }

    /**
     * A compressor is created on first use for its type, and the same object serves every later
     * frame of that type.
     */
    private ICompressor getCompressor(CompressionType compressionType) {
        ICompressor compressor = compressors[compressionType.getId()];
        if (null != compressor)
            return compressor;

        return createCompressor(compressionType);
    }

    /**
     * Replaces any compressor already stored for the type.
     */
    ICompressor createCompressor(CompressionType compressionType) {
        compressors[compressionType.getId()] = CompressorFactory.getInstance().create(compressionType);
        return compressors[compressionType.getId()];
    }

    /**
     * Messages parsed but not yet collected, in arrival order.
     */
    private List<HeapMessage> storedMessages = new ArrayList<HeapMessage>();

    /**
     * Always returns true; clearing rxMessage hands the message to the queue, so the next header
     * creates a fresh one.
     */
    private boolean forwardMessage() {
        storedMessages.add(rxMessage);
        rxMessage = null;

        return true;
    }

    @Override
    public void getProcessedMessages(List<HeapMessage> messages) {
        // Appends in arrival order to the caller's list, then empties the queue so each message is
        // returned only once.
        for (int i = 0; i < storedMessages.size(); ++i) {
            messages.add(storedMessages.get(i));
        }
        storedMessages.clear();
    }

    /**
     * @see com.ralnotro.middleware.protocols.IEncodingProtocol#processHeartbeats(com.ralnotro.middleware.service.RouterService)
     */
    @Override
    public void processHeartbeats(RouterService routerService) {
    }

}
