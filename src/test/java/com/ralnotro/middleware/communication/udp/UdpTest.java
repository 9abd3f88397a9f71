/*
 * Tests the UDP layer on loopback. Two UdpComponents each bind their own port and send to each
 * other, one with its set address and one back to the sender's source address. A UdpReceiver reads
 * its settings from Properties through UdpInput.Settings and reports each datagram to its input as
 * three calls in order. freePorts finds the ports, and two recorders watch what comes out:
 * Recorder queues the datagrams a component reports, and RecordingInput turns each receiver call
 * into a string in a blocking queue that the test polls with a timeout.
 */
package com.ralnotro.middleware.communication.udp;

import com.ralnotro.middleware.communication.ICommunicationComponentCallback;
import com.ralnotro.middleware.communication.UdpInput;
import org.junit.jupiter.api.Test;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class UdpTest {

	/**
	 * Queues a copy of each datagram with its source; counts disconnects.
	 */
	private static class Recorder implements ICommunicationComponentCallback {
		/**
		 * A blocking queue lets the test wait for the next datagram with poll and a timeout.
		 */
		final BlockingQueue<DatagramPacket> datagrams = new LinkedBlockingQueue<DatagramPacket>();
		volatile int disconnects;

		@Override
		public void onDataRead(byte[] readBuffer, int numRead, InetAddress address, int port) {
			// The bytes are copied so the queued packet keeps its data after the callback returns,
			// whatever the component does next with readBuffer.
			datagrams.add(new DatagramPacket(Arrays.copyOf(readBuffer, numRead), numRead, address, port));
		}

		@Override
		public void onDataRead(byte[] readBuffer, int numRead) {
		}

		@Override
		public void onConnected() {
		}

		@Override
		public void onDisconnected() {
			// Counts disconnects; the unicast test expects none even after terminate.
			disconnects++;
		}
	}

	/**
	 * Records the calls a UdpReceiver makes, one string each.
	 */
	private static class RecordingInput extends UdpInput {
		final BlockingQueue<String> events = new LinkedBlockingQueue<String>();

		RecordingInput(String name) {
			// settings is inherited from UdpInput, and its name "A" is what the receiver keys in
			// the test below are built from.
			settings = new UdpInput.Settings(name);
		}

		@Override
		public void onDatagramReceived() {
			events.add("datagram");
		}

		@Override
		public void onMessage(byte[] message, int arrayOffset, int size) {
			events.add("message " + new String(message, arrayOffset, size));
		}

		@Override
		public void onEndOfPacket() {
			events.add("end");
		}
	}

	/**
	 * Every socket is opened before any is closed, so the ports returned are all different. They
	 * are free only as of the moment they close.
	 */
	private static int[] freePorts(int count) throws Exception {
		DatagramSocket[] sockets = new DatagramSocket[count];
		int[] ports = new int[count];
		for (int i = 0; i < count; i++) {
			// Port 0 on the loopback address lets the system choose a free port.
			sockets[i] = new DatagramSocket(0, InetAddress.getLoopbackAddress());
			ports[i] = sockets[i].getLocalPort();
		}
		for (DatagramSocket socket : sockets) {
			socket.close();
		}
		return ports;
	}

	@Test
	void unicastOnLoopbackBothWays() throws Exception {
		int[] ports = freePorts(2);
		UdpComponent a = new UdpComponent();
		UdpComponent b = new UdpComponent();
		Recorder recorderA = new Recorder();
		Recorder recorderB = new Recorder();
		a.connect("0.0.0.0", ports[0], 0, 0, -1, "127.0.0.1", ports[1], recorderA, new HashMap<String, String>(), false);
		b.connect("127.0.0.1", ports[1], 0, 0, -1, "127.0.0.1", ports[0], recorderB, new HashMap<String, String>(), false);
		Thread threadA = new Thread(a.getRunnable());
		Thread threadB = new Thread(b.getRunnable());
		threadA.start();
		threadB.start();

		// Offset 1 and length 4 send only the middle of "xpingx", so "ping" arriving shows the
		// range is honoured.
		a.sendUdp("xpingx".getBytes(), 1, 4);
		DatagramPacket atB = recorderB.datagrams.poll(5, SECONDS);
		assertEquals("ping", new String(atB.getData(), 0, atB.getLength()));
		// The source port is ports[0], a's bound port, which b can reply to.
		assertEquals(ports[0], atB.getPort());

		// This overload sends to an explicit address and port, here the source of the datagram
		// just received.
		b.sendUdp("pong".getBytes(), 0, 4, atB.getAddress(), atB.getPort());
		DatagramPacket atA = recorderA.datagrams.poll(5, SECONDS);
		assertEquals("pong", new String(atA.getData(), 0, atA.getLength()));

		a.terminate();
		b.terminate();
		// The joins are capped at 5 seconds so that a run loop that misses terminate cannot hang
		// the test.
		threadA.join(5000);
		threadB.join(5000);
		// Terminating a component is not reported as a disconnect.
		assertEquals(0, recorderA.disconnects + recorderB.disconnects);
	}

	@Test
	void receiverReadsSettingsAndHandsEachDatagramToTheInput() throws Exception {
		int port = freePorts(1)[0];
		Properties properties = new Properties();
		properties.setProperty("Feed.ServiceId", "Service.Udp");
		properties.setProperty("Feed.InterfaceAddress", "127.0.0.1");
		// A unicast loopback address is given as the group, so datagrams sent straight to
		// LocalPort arrive without multicast.
		properties.setProperty("Feed.AUdpReceiver.MulticastGroup", "127.0.0.1");
		// Port 9 is stored as read but is not where datagrams are sent; they go to LocalPort.
		properties.setProperty("Feed.AUdpReceiver.Port", "9");
		properties.setProperty("Feed.AUdpReceiver.LocalPort", Integer.toString(port));
		properties.setProperty("Feed.AUdpReceiver.MulticastTimeToLive", "3");
		properties.setProperty("Feed.AUdpReceiver.MaxGramSize", "2048");
		RecordingInput input = new RecordingInput("A");
		UdpInput.Settings settings = (UdpInput.Settings) input.getSettings();
		// Keys are read under the prefix "Feed". The receiver keys add the input name and
		// "UdpReceiver", which is how "Feed.AUdpReceiver.Port" maps to this input.
		settings.read(properties, "Feed");
		UdpReceiver.Settings receiverSettings = settings.udpReceiverSettings;
		assertEquals("Service.Udp", settings.serviceId);
		assertEquals("127.0.0.1", settings.interfaceAddress);
		assertEquals(List.of("127.0.0.1", 9, port, 3, 2048),
				List.of(receiverSettings.multicastGroup, receiverSettings.port, receiverSettings.localPort,
						receiverSettings.multicastTimeToLive, receiverSettings.maxGramSize));

		// Any UdpComponent will do for the receiver; receiving is checked only through the input's
		// events.
		UdpReceiver receiver = new UdpReceiver(new UdpComponent(), input);
		receiver.connect(new HashMap<String, String>());
		try (DatagramSocket sender = new DatagramSocket()) {
			for (String text : new String[] {"one", "two"}) {
				byte[] data = text.getBytes();
				sender.send(new DatagramPacket(data, data.length, InetAddress.getLoopbackAddress(), port));
			}
			List<String> events = new ArrayList<String>();
			// Each datagram gives three events, so two datagrams need six. A poll that times out
			// returns null and fails with what has arrived so far.
			while (events.size() < 6) {
				String event = input.events.poll(5, SECONDS);
				assertTrue(event != null, events.toString());
				events.add(event);
			}
			// Per datagram, the order is datagram, then its message, then end.
			assertEquals(List.of("datagram", "message one", "end", "datagram", "message two", "end"), events);
		} finally {
			// terminate sits in finally so the receiver's port and thread are released even after
			// a failure.
			receiver.terminate();
		}
	}
}
