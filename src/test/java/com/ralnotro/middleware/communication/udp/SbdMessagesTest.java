/*
 * Tests the SBD sequence arithmetic and three message round trips. SbdV0 numbers are 16 bits and
 * skip zero when they wrap, while SbdV1 numbers are 24 bits and pass through zero. The retransmit
 * request is written by its static serialize, then read back through MessageValidator, and it must
 * replace any list it already holds. Using a back-channel header with a different type code must
 * make it throw UNRECOGNIZED. RouterRequestUdpInitialize is written, copied into a HeapMessage and
 * read back field by field.
 */
package com.ralnotro.middleware.communication.udp;

import com.ralnotro.middleware.StatusCode;
import com.ralnotro.middleware.activbase.MessageBuilder;
import com.ralnotro.middleware.activbase.MessageValidator;
import com.ralnotro.middleware.activbase.MiddlewareException;
import com.ralnotro.middleware.system.HeapMessage;
import com.ralnotro.middleware.system.HeapMessageFactory;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SbdMessagesTest {

	@Test
	void v0SequenceNumbersSkipZeroAcrossTheWrap() {
		assertEquals(6, SbdProtocolDefinitions.SbdV0.getNextSequenceNumber(5));
		// Zero is skipped: after 65535 comes 1.
		assertEquals(1, SbdProtocolDefinitions.SbdV0.getNextSequenceNumber(65535));
		assertEquals(0, SbdProtocolDefinitions.SbdV0.getSequenceNumberGap(7, 7));
		assertEquals(3, SbdProtocolDefinitions.SbdV0.getSequenceNumberGap(5, 8));
		// From 65534 to 2 the steps are 65535, 1, 2, which is 3, because zero is skipped.
		assertEquals(3, SbdProtocolDefinitions.SbdV0.getSequenceNumberGap(65534, 2));
	}

	@Test
	void v1SequenceNumbersWrapThroughZero() {
		assertEquals(6, SbdProtocolDefinitions.SbdV1.getNextSequenceNumber(5));
		// 16777215 is 2^24 - 1, and the next number is 0.
		assertEquals(0, SbdProtocolDefinitions.SbdV1.getNextSequenceNumber(16777215));
		// Three steps from 16777214 go through 16777215 and 0 to 1.
		assertEquals(1, SbdProtocolDefinitions.SbdV1.getIncrementedSequenceNumber(16777214, 3));
		assertEquals(0, SbdProtocolDefinitions.SbdV1.getSequenceNumberGap(7, 7));
		assertEquals(3, SbdProtocolDefinitions.SbdV1.getSequenceNumberGap(5, 8));
		// From 16777214 to 1 the steps are 16777215, 0, 1, which is 3, now counting zero.
		assertEquals(3, SbdProtocolDefinitions.SbdV1.getSequenceNumberGap(16777214, 1));
	}

	@Test
	void retransmitRequestRoundTripReplacesTheList() throws MiddlewareException {
		SbdRetransmitRequest.SequenceNumberRange first = new SbdRetransmitRequest.SequenceNumberRange();
		first.first = 1;
		first.second = 5;
		SbdRetransmitRequest.SequenceNumberRange second = new SbdRetransmitRequest.SequenceNumberRange();
		// 0xFFFFFFF0 is -16 as an int. It comes back as -16, so this field is not cut to 24 bits
		// on the way through.
		second.first = 0xFFFFFFF0;
		second.second = 16777215;
		MessageBuilder messageBuilder = new MessageBuilder();
		SbdRetransmitRequest.serialize(messageBuilder, List.of(first, second));

		SbdRetransmitRequest request = new SbdRetransmitRequest();
		// A stale entry placed before deserializing; the expected string holds only the two
		// serialized ranges, so deserialize must clear the list first.
		request.sequenceNumberRangeList.add(new SbdRetransmitRequest.SequenceNumberRange());
		MessageValidator messageValidator = new MessageValidator(messageBuilder.getMessage(), messageBuilder.getLength());
		request.deserialize(messageValidator);
		assertEquals("[1, 5, -16, 16777215]", request.sequenceNumberRangeList.toString());
		// The validator is at the end, so deserialize read exactly what serialize wrote.
		assertTrue(messageValidator.isEndOfMessage());
	}

	@Test
	void retransmitRequestRejectsAnotherTypeCode() throws MiddlewareException {
		MessageBuilder messageBuilder = new MessageBuilder();
		SbdBackChannelMessage.serialize(messageBuilder, (char) 0x0A08);
		// The body is a valid empty range list; only the type code differs from a retransmit
		// request.
		SequenceNumberRangeListSerializer.serialize(messageBuilder, List.of());
		MiddlewareException e = assertThrows(MiddlewareException.class, () -> new SbdRetransmitRequest()
				.deserialize(new MessageValidator(messageBuilder.getMessage(), messageBuilder.getLength())));
		assertEquals(StatusCode.STATUS_CODE_UNRECOGNIZED, e.getStatusCode());
	}

	@Test
	void routerRequestUdpInitializeRoundTripThroughHeapMessage() throws MiddlewareException {
		MessageBuilder messageBuilder = new MessageBuilder();
		RouterRequestUdpInitialize.serialize(messageBuilder, "10.1.2.3", 5000, 65536, 32768, -1, "239.1.1.1", 6000, true);
		// The bytes are appended after creation, so this HeapMessage holds exactly what the
		// builder wrote.
		HeapMessage message = new HeapMessageFactory().createHeapMessage((char) 0, 0);
		message.append(messageBuilder.getMessage(), 0, messageBuilder.getLength());

		RouterRequestUdpInitialize request = new RouterRequestUdpInitialize();
		request.deserialize(message);
		// -1 and true are included so that a signed value and the boolean flag also survive the
		// round trip.
		assertEquals(List.of("10.1.2.3", 5000, 65536, 32768, -1, "239.1.1.1", 6000, true),
				List.of(request.address, request.port, request.rxBufferSize, request.txBufferSize, request.ttl,
						request.multicastGroup, request.groupPort, request.isReceiver));
	}
}
