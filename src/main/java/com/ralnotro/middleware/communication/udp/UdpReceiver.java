/*
 * Feeds one UDP source into a UdpInput. connect takes the feed's settings from the input,
 * configures the IUdpComponent with this object as its callback, joins a multicast group when the
 * address is one, and runs the component's receive loop on a daemon thread. Each datagram then
 * arrives through onDataRead and is passed on as a count, one message spanning the whole datagram,
 * and an end of packet. Settings are loaded from properties whose keys share a category prefix.
 */
package com.ralnotro.middleware.communication.udp;

import com.ralnotro.middleware.communication.ICommunicationComponentCallback;
import com.ralnotro.middleware.communication.IUdpComponent;
import com.ralnotro.middleware.communication.UdpInput;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Map;
import java.util.Properties;

/**
 * Receives the datagrams of one feed: connects an IUdpComponent with the feed's settings and hands
 * every datagram to a UdpInput as one packet holding one message.
 */
public class UdpReceiver implements ICommunicationComponentCallback {

	/**
	 * Per-feed values of the connection.
	 */
	public static class Settings {
		/**
		 * A multicast group to receive, or the peer's address.
		 */
		public String multicastGroup;
		/**
		 * The group port, or the peer's port.
		 */
		public int port;
		/**
		 * The port bound when multicastGroup is not a multicast address; 0 for auto assign.
		 */
		public int localPort;
		/**
		 * -1 keeps the default time to live.
		 */
		public int multicastTimeToLive = -1;
		/**
		 * Size of the receive buffer, the longest datagram kept whole; 0 for the component's default.
		 */
		public int maxGramSize;

		/**
		 * Load the settings from the given properties; a missing key keeps the current value.
		 *
		 * @param properties The opened properties
		 * @param category   Prepended as is to each key (MulticastGroup, Port, LocalPort,
		 *                   MulticastTimeToLive, MaxGramSize)
		 */
		public void read(Properties properties, String category) {
			// For example, category "Feed1." reads "Feed1.MulticastGroup"; the category is not
			// followed by an added separator.
			multicastGroup = properties.getProperty(category + "MulticastGroup", multicastGroup);
			port = readInt(properties, category + "Port", port);
			localPort = readInt(properties, category + "LocalPort", localPort);
			multicastTimeToLive = readInt(properties, category + "MulticastTimeToLive", multicastTimeToLive);
			maxGramSize = readInt(properties, category + "MaxGramSize", maxGramSize);
		}

		private static int readInt(Properties properties, String key, int defaultValue) {
			String value = properties.getProperty(key);
			// Surrounding spaces are trimmed; non-numeric text throws NumberFormatException.
			return value == null ? defaultValue : Integer.parseInt(value.trim());
		}
	}

	private final IUdpComponent udpComponent;
	private final UdpInput udpInput;

	public UdpReceiver(IUdpComponent udpComponent, UdpInput udpInput) {
		this.udpComponent = udpComponent;
		this.udpInput = udpInput;
	}

	/**
	 * Connects the component with the input's settings in the argument order UdpComponent reads
	 * (bind address, port, receive and send buffer sizes, ttl, group, group port, receiver): a
	 * multicast group is bound on its port and joined; any other address is the peer, and the local
	 * port is bound on all interfaces. The interface address, when given, only sets the socket's
	 * multicast interface. Then receives on a new thread.
	 *
	 * @param parameterMap application specific parameters handed to the component
	 * @throws IOException on any error
	 */
	public void connect(Map<String, String> parameterMap) throws IOException {
		// The cast throws ClassCastException unless the input's settings are UdpInput.Settings.
		UdpInput.Settings inputSettings = (UdpInput.Settings) udpInput.getSettings();
		Settings settings = inputSettings.udpReceiverSettings;
		// getByName may resolve a host name, and its UnknownHostException is an IOException.
		boolean multicast = InetAddress.getByName(settings.multicastGroup).isMulticastAddress();
		// The bound port depends on the address: a multicast group binds its own port, while a
		// unicast peer binds localPort, where 0 lets the system pick, and the peer's port is
		// passed as the group port.
		udpComponent.connect(inputSettings.interfaceAddress == null ? "0.0.0.0" : inputSettings.interfaceAddress,
				multicast ? settings.port : settings.localPort, settings.maxGramSize, 0, settings.multicastTimeToLive,
				settings.multicastGroup, settings.port, this, parameterMap, multicast);
		// joinGroup is called only after connect has configured the component.
		if (multicast) {
			udpComponent.joinGroup();
		}
		Thread thread = new Thread(udpComponent.getRunnable(), "UdpReceiver " + udpInput.getInputName());
		// As a daemon, the receive thread does not keep the JVM running once other threads finish.
		thread.setDaemon(true);
		thread.start();
	}

	/**
	 * Terminate: the component stops receiving.
	 */
	public void terminate() {
		udpComponent.terminate();
	}

	@Override
	public void onDataRead(byte[] readBuffer, int numRead) {
		// The order matters for the input: count the datagram, deliver the whole datagram as one
		// message from offset 0, then close the packet.
		udpInput.onDatagramReceived();
		udpInput.onMessage(readBuffer, 0, numRead);
		udpInput.onEndOfPacket();
	}

	@Override
	public void onDataRead(byte[] readBuffer, int numRead, InetAddress address, int port) {
		// The sender's address and port are dropped; every datagram is handled alike.
		onDataRead(readBuffer, numRead);
	}

	@Override
	public void onConnected() {
	}

	@Override
	public void onDisconnected() {
	}
}
