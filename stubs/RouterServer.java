// Stand-in for the router that RouterService and UDPRouterService connect to. It speaks the
// project's BMSProtocol over TCP, answers each heartbeat with one of its own and forwards each
// message it receives to its other connections: over UDP to the address a connection asked for
// with a RouterRequestUdpInitialize message, else over that connection.
package stubs;

import com.ralnotro.middleware.activbase.MiddlewareException;
import com.ralnotro.middleware.communication.udp.RouterRequestUdpInitialize;
import com.ralnotro.middleware.protocols.BMSProtocol;
import com.ralnotro.middleware.protocols.ProtocolParams;
import com.ralnotro.middleware.service.UDPRouterService;
import com.ralnotro.middleware.system.HeapMessage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class RouterServer {

	private static final int LINK_LAYER_START = 1;
	private static final byte LINK_LAYER_TYPE_HEARTBEAT = 0;

	private final ServerSocket serverSocket;
	private final DatagramSocket datagramSocket;
	private final List<Connection> connections = new CopyOnWriteArrayList<Connection>();
	private final List<Long> heartbeatTimes = new CopyOnWriteArrayList<Long>();
	private final AtomicInteger datagramsSent = new AtomicInteger();
	private final AtomicInteger nextConnectionId = new AtomicInteger(1);

	private RouterServer(int port) throws IOException {
		serverSocket = new ServerSocket(port);
		datagramSocket = new DatagramSocket();
	}

	/**
	 * Starts accepting connections on the given port (0 picks a free one) on a daemon thread.
	 */
	public static RouterServer start(int port) throws IOException {
		RouterServer routerServer = new RouterServer(port);
		startDaemon(routerServer::accept, "RouterServer-accept");
		return routerServer;
	}

	public int getPort() {
		return serverSocket.getLocalPort();
	}

	public int getConnectionCount() {
		return connections.size();
	}

	/**
	 * @return the number of connections that asked for their messages over UDP
	 */
	public int getUdpConnectionCount() {
		int count = 0;
		for (Connection connection : connections) {
			if (connection.udpAddress != null) {
				++count;
			}
		}
		return count;
	}

	/**
	 * @return the times, in milliseconds, at which heartbeats arrived, oldest first
	 */
	public List<Long> getHeartbeatTimes() {
		return new ArrayList<Long>(heartbeatTimes);
	}

	public int getDatagramsSent() {
		return datagramsSent.get();
	}

	public void close() throws IOException {
		serverSocket.close();
		for (Connection connection : connections) {
			connection.socket.close();
		}
		datagramSocket.close();
	}

	private static void startDaemon(Runnable runnable, String name) {
		Thread thread = new Thread(runnable, name);
		thread.setDaemon(true);
		thread.start();
	}

	private static BMSProtocol newProtocol() {
		BMSProtocol protocol = new BMSProtocol();
		protocol.initialize(new ProtocolParams());
		return protocol;
	}

	private void accept() {
		try {
			while (true) {
				Connection connection = new Connection(serverSocket.accept(), nextConnectionId.getAndIncrement());
				connections.add(connection);
				System.out.println("Connection " + connection.id + " opened from " + connection.socket.getRemoteSocketAddress());
				startDaemon(connection, "RouterServer-connection-" + connection.id);
			}
		} catch (IOException e) {
			// closed
		}
	}

	private void forward(Connection from, HeapMessage message) {
		for (Connection to : connections) {
			if (to != from) {
				try {
					to.send(message);
					System.out.println("Forwarded message type " + (int) message.getMessageType() + " (" + message.getLength()
							+ " bytes) from connection " + from.id + " to connection " + to.id
							+ (to.udpAddress != null ? " over UDP" : ""));
				} catch (IOException e) {
					System.out.println("Failed to forward to connection " + to.id + ": " + e.getMessage());
				}
			}
		}
	}

	private class Connection implements Runnable {
		final Socket socket;
		final int id;
		final OutputStream out;
		final BMSProtocol protocol = newProtocol();
		volatile InetSocketAddress udpAddress;
		BMSProtocol udpProtocol;

		// Frame tracking, so that link-level frames (whose length the start byte gives) can be told
		// apart: the protocol decodes them without a trace.
		private final byte[] oneByte = new byte[1];
		private boolean inMessage;
		private int linkFrameLength;
		private int linkFramePosition;
		private boolean isHeartbeat;

		Connection(Socket socket, int id) throws IOException {
			this.socket = socket;
			this.id = id;
			this.out = socket.getOutputStream();
		}

		@Override
		public void run() {
			byte[] buffer = new byte[64 * 1024];
			try {
				InputStream in = socket.getInputStream();
				int numRead;
				while ((numRead = in.read(buffer)) >= 0) {
					for (int i = 0; i < numRead; ++i) {
						onByte(buffer[i]);
					}
				}
			} catch (IOException | MiddlewareException e) {
				System.out.println("Connection " + id + ": " + e.getMessage());
			}
			connections.remove(this);
			try {
				socket.close();
			} catch (IOException ignored) {
			}
			System.out.println("Connection " + id + " closed");
		}

		private void onByte(byte b) throws IOException, MiddlewareException {
			if (!inMessage && linkFramePosition == linkFrameLength) {
				// A frame starts here.
				if (((b >> 6) & 3) == LINK_LAYER_START) {
					linkFrameLength = 2 + (b & 0x0F);
					linkFramePosition = 0;
				} else {
					inMessage = true;
				}
			}

			oneByte[0] = b;
			protocol.onRxBuffer(oneByte, 1);

			if (!inMessage) {
				if (linkFramePosition == 1) {
					isHeartbeat = (b == LINK_LAYER_TYPE_HEARTBEAT);
				}
				if (++linkFramePosition == linkFrameLength && isHeartbeat) {
					heartbeatTimes.add(System.currentTimeMillis());
					sendHeartbeat();
				}
				return;
			}

			List<HeapMessage> messages = new ArrayList<HeapMessage>();
			protocol.getProcessedMessages(messages);
			for (HeapMessage message : messages) {
				inMessage = false;
				if (message.getMessageType() == UDPRouterService.ROUTER_REQUEST_UDP_INITIALIZE_MESSAGE_TYPE) {
					RouterRequestUdpInitialize request = new RouterRequestUdpInitialize();
					request.deserialize(message);
					synchronized (this) {
						udpProtocol = newProtocol();
						udpAddress = new InetSocketAddress(request.address, request.port);
					}
					System.out.println("Connection " + id + " receives over UDP at " + udpAddress);
				} else {
					forward(this, message);
				}
			}
		}

		private synchronized void sendHeartbeat() throws IOException {
			byte[] heartbeat = new byte[BMSProtocol.MAX_SERIALIZED_LINK_LEVEL_MESSAGE_SIZE];
			out.write(heartbeat, 0, protocol.buildHeartbeatMessage(heartbeat, 0));
			out.flush();
		}

		synchronized void send(HeapMessage message) throws IOException {
			List<byte[]> buffers = new ArrayList<byte[]>();
			if (udpAddress != null) {
				udpProtocol.constructTxBuffers(message, buffers);
				ByteArrayOutputStream datagram = new ByteArrayOutputStream();
				for (byte[] buffer : buffers) {
					datagram.write(buffer);
				}
				// Counted first, so that a receiver that has the datagram already sees it counted.
				datagramsSent.incrementAndGet();
				datagramSocket.send(new DatagramPacket(datagram.toByteArray(), datagram.size(), udpAddress));
			} else {
				protocol.constructTxBuffers(message, buffers);
				for (byte[] buffer : buffers) {
					out.write(buffer);
				}
				out.flush();
			}
		}
	}

	/**
	 * Serves on the port given as first argument, 9000 when absent, until stopped.
	 */
	public static void main(String[] args) throws IOException, InterruptedException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 9000;
		RouterServer routerServer = start(port);
		System.out.println("Router stand-in listening on port " + routerServer.getPort());
		Thread.currentThread().join();
	}
}
