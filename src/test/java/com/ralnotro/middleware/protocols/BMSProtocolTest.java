/*
 * Tests BMSProtocol. Messages are encoded with constructTxBuffers under each outgoing compression
 * and decoded through onRxBuffer and getProcessedMessages, either in one call or byte by byte.
 * Every header field and the body are then compared. Other tests cover a heartbeat that turns on
 * compression at the other end, the remote Nagle setting, rejection of bad input and a custom
 * message factory. Each protocol is built by protocol(), which calls initialize before any other
 * use.
 */
package com.ralnotro.middleware.protocols;

import com.ralnotro.middleware.StatusCode;
import com.ralnotro.middleware.activbase.MiddlewareException;
import com.ralnotro.middleware.system.HeapMessage;
import com.ralnotro.middleware.system.RequestId;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import static org.junit.jupiter.api.Assertions.*;

class BMSProtocolTest {
    /**
     * The lengths cover an empty body, a short one and bodies over 255 and 65,535 bytes.
     */
    private static final int[] BODY_LENGTHS = {0, 40, 300, 70000};

    private static BMSProtocol protocol(String outgoing, String incoming, IProtocolCallback callback) {
        ProtocolParams params = new ProtocolParams();
        params.outgoingCompression = outgoing;
        params.incomingCompression = incoming;
        BMSProtocol protocol = new BMSProtocol(callback);
        protocol.initialize(params);
        return protocol;
    }

    private static RequestId requestId(int attributes, String id, int endPointAddress) {
        RequestId requestId = new RequestId();
        requestId.setAttributes(attributes);
        byte[] bytes = id.getBytes(StandardCharsets.US_ASCII);
        requestId.setRequestId(bytes, 0, bytes.length);
        requestId.setEndPointAddress(endPointAddress);
        return requestId;
    }

    private static HeapMessage message(int type, String subject, RequestId requestId, StatusCode statusCode,
                                       int bodyLength, Random random) {
        // The first argument is the message type.
        HeapMessage message = new HeapMessage((char) type, 0);
        if (subject != null) {
            byte[] bytes = subject.getBytes(StandardCharsets.US_ASCII);
            message.setSubject(bytes, 0, bytes.length);
        }
        if (requestId != null) {
            message.setRequestId(requestId);
        }
        message.setStatusCode(statusCode);
        byte[] body = new byte[bodyLength];
        // The body is filled randomly, then every even 9000-byte stretch is overwritten with the
        // pattern 0 to 12. For example, bytes 0 to 8999 follow the pattern and 9000 to 17999 stay
        // random, so only the 70000-byte body mixes both.
        random.nextBytes(body);
        // alternate compressible and random stretches, long enough for whole frames that do not compress
        for (int i = 0; i < bodyLength; i++) {
            if ((i / 9000) % 2 == 0) {
                body[i] = (byte) (i % 13);
            }
        }
        message.append(body, 0, bodyLength);
        return message;
    }

    /** Every combination of subject, request id and status code, for each body length. */
    private static List<HeapMessage> messages() {
        // A fixed seed makes every run produce the same bodies.
        Random random = new Random(5);
        // The request ids vary attributes, id length (including empty) and endpoint address size:
        // small, 16-bit, 32-bit and -1.
        RequestId[] requestIds = {
                null,
                requestId(0, "id-1", 7),
                requestId(0, "second-request", 0x1234),
                requestId(2, "x", 0x12345678),
                requestId(0, "no-address", -1),
                requestId(1, "", -1),
        };
        List<HeapMessage> messages = new ArrayList<HeapMessage>();
        int type = 1; // every three messages share a type, which headers then leave out
        for (int bodyLength : BODY_LENGTHS) {
            for (RequestId requestId : requestIds) {
                for (String subject : new String[] {null, "a.subject", "long.subject.".repeat(16)}) {
                    for (StatusCode statusCode : new StatusCode[] {StatusCode.STATUS_CODE_SUCCESS,
                            StatusCode.STATUS_CODE_NOT_FOUND}) {
                        // Example: counter values 1 and 2 give type 0, 3 to 5 give 1 and 6 to 8
                        // give 2. In total 4 × 6 × 3 × 2 = 144 messages are built.
                        messages.add(message(type++ / 3, subject, requestId, statusCode, bodyLength, random));
                    }
                }
            }
        }
        return messages;
    }

    private static byte[] encode(BMSProtocol protocol, List<HeapMessage> messages) throws Exception {
        // all buffers are taken before any is written, as a queueing sender does
        List<byte[]> buffers = new ArrayList<byte[]>();
        for (HeapMessage message : messages) {
            // Buffers for each message are appended in message order, and that order is what the
            // receiver has to decode.
            protocol.constructTxBuffers(message, buffers);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] buffer : buffers) {
            out.write(buffer);
        }
        return out.toByteArray();
    }

    private static List<HeapMessage> decode(BMSProtocol protocol, byte[] data, boolean byteByByte)
            throws MiddlewareException {
        if (byteByByte) {
            for (byte b : data) {
                // One-byte buffers make the decoder keep a partial message across calls.
                protocol.onRxBuffer(new byte[] {b}, 1);
            }
        }
        else {
            protocol.onRxBuffer(data, data.length);
        }
        List<HeapMessage> messages = new ArrayList<HeapMessage>();
        // All messages decoded so far are moved into the list.
        protocol.getProcessedMessages(messages);
        return messages;
    }

    private static void assertMessagesEqual(List<HeapMessage> expected, List<HeapMessage> actual) {
        assertEquals(expected.size(), actual.size());
        for (int i = 0; i < expected.size(); i++) {
            HeapMessage e = expected.get(i), a = actual.get(i);
            String at = "message " + i;
            assertEquals(e.getMessageType(), a.getMessageType(), at);
            assertEquals(e.getStatusCode(), a.getStatusCode(), at);
            assertEquals(e.getRequestId().getAttributes(), a.getRequestId().getAttributes(), at);
            assertArrayEquals(e.getRequestId().getRequestId(), a.getRequestId().getRequestId(), at);
            assertEquals(e.getRequestId().getEndPointAddress(), a.getRequestId().getEndPointAddress(), at);
            assertEquals(e.getSubject(), a.getSubject(), at);
            // Only the first getLength bytes of each message buffer are compared.
            assertArrayEquals(Arrays.copyOf(e.getMessage(), e.getLength()),
                              Arrays.copyOf(a.getMessage(), a.getLength()), at);
        }
    }

    @ParameterizedTest
    @ValueSource(strings = {"None", "Zlib", "Rdc", "Null"})
    void messagesComeBackEqual(String outgoingCompression) throws Exception {
        List<HeapMessage> messages = messages();
        for (boolean byteByByte : new boolean[] {false, true}) {
            // Each pass gets new protocols, so no state carries over. The decoder's incoming
            // compression is always "None", so compressed output has to be recognised from the
            // data itself.
            byte[] data = encode(protocol(outgoingCompression, "None", null), messages);
            assertMessagesEqual(messages, decode(protocol("None", "None", null), data, byteByByte));
        }
    }

    @Test
    void heartbeatAskingForCompressionSwitchesOtherSideToCompressed() throws Exception {
        BMSProtocol a = protocol("None", "Zlib", null);
        BMSProtocol b = protocol("None", "None", null);
        List<HeapMessage> messages = messages();

        byte[] before = encode(b, messages.subList(0, 1));
        // The top two bits of the first byte mark the layer: 2 for a plain message, 3 for a
        // compressed one.
        assertEquals(2, (before[0] & 0xff) >> 6, "message layer start");

        byte[] heartbeat = new byte[BMSProtocol.MAX_SERIALIZED_LINK_LEVEL_MESSAGE_SIZE];
        // a writes a heartbeat into the buffer at offset 0 and returns its length. Because a asks
        // for Zlib incoming, b then compresses what it sends.
        b.onRxBuffer(heartbeat, a.buildHeartbeatMessage(heartbeat, 0));
        byte[] after = encode(b, messages);
        assertEquals(3, (after[0] & 0xff) >> 6, "compression layer start");
        // The compressed stream must be shorter than the same messages sent uncompressed.
        assertTrue(after.length < encode(protocol("None", "None", null), messages).length);

        // a first gets the message sent before compression, then the compressed stream, so the
        // expected list is that message followed by all the others.
        a.onRxBuffer(before, before.length);
        List<HeapMessage> expected = new ArrayList<HeapMessage>(messages.subList(0, 1));
        expected.addAll(messages);
        assertMessagesEqual(expected, decode(a, after, false));
    }

    @Test
    void remoteNagleModeReachesCallbackOnlyWhenAllowed() throws Exception {
        for (boolean canRemoteEndSetNagle : new boolean[] {false, true}) {
            ProtocolParams senderParams = new ProtocolParams();
            // The sender asks for remote Nagle mode 0. The receiver's callback gets the single
            // value 1 only when canRemoteEndSetNagle is set, and nothing otherwise.
            senderParams.remoteNagleMode.set(0);
            BMSProtocol sender = new BMSProtocol();
            sender.initialize(senderParams);

            List<Integer> noDelays = new ArrayList<Integer>();
            ProtocolParams receiverParams = new ProtocolParams();
            receiverParams.canRemoteEndSetNagle = canRemoteEndSetNagle;
            BMSProtocol receiver = new BMSProtocol(noDelays::add);
            receiver.initialize(receiverParams);

            List<HeapMessage> messages = messages().subList(0, 2);
            assertMessagesEqual(messages, decode(receiver, encode(sender, messages), true));
            assertEquals(canRemoteEndSetNagle ? List.of(1) : List.of(), noDelays);
        }
    }

    @Test
    void garbageFailsWithMiddlewareException() {
        byte[][] inputs = {
                {0x00},                          // no such start
                {(byte) 0x81, (byte) 0x80},      // header version 1
        };
        for (byte[] input : inputs) {
            // Each input gets a new protocol, so one failure cannot affect the next.
            assertThrows(MiddlewareException.class,
                         () -> protocol("None", "None", null).onRxBuffer(input, input.length));
        }
    }

    @Test
    void customFactoryBuildsDecodedMessages() throws Exception {
        List<HeapMessage> created = new ArrayList<HeapMessage>();
        BMSProtocol decoder = protocol("None", "None", null);
        // The factory gets the type and length of every message the decoder builds.
        decoder.setHeapMessageFactory((type, length) -> {
            HeapMessage message = new HeapMessage(type, length);
            created.add(message);
            return message;
        });
        List<HeapMessage> messages = messages().subList(0, 3);
        List<HeapMessage> decoded = decode(decoder, encode(protocol("None", "None", null), messages), false);
        assertMessagesEqual(messages, decoded);
        // The decoded list must be exactly the factory's messages in order, so the decoder builds
        // nothing on its own.
        assertEquals(created, decoded);
    }
}
