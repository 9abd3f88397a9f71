// Stand-in for the HTTP tunnel server that HttpT2ASocketClient talks to. Each session echoes:
// every chunk a write request carries is written back on that session's read stream.
// It speaks HTTP on a plain ServerSocket, not com.sun.net.httpserver: that server streams to an
// HTTP/1.1 client only in chunked form, and closing a chunked response stream waits for the read
// blocked on it, so HttpT2ASocketClient.terminate() would hang. The read stream here is an
// HTTP/1.0 response that ends when the connection closes.
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class HttpTunnelServer implements Runnable {

	private static final int PADDING_LENGTH = 256;

	/**
	 * A read request's open response stream, found by the client id that every URL carries.
	 */
	private static class Session {
		final String endPointAddress;
		final OutputStream stream;

		Session(String endPointAddress, OutputStream stream) {
			this.endPointAddress = endPointAddress;
			this.stream = stream;
		}
	}

	private final ServerSocket serverSocket;
	private final Map<String, Session> sessions = new ConcurrentHashMap<String, Session>();
	private final AtomicInteger nextEndPointAddress = new AtomicInteger(1);

	public HttpTunnelServer(int port) throws IOException {
		serverSocket = new ServerSocket(port);
	}

	public int getPort() {
		return serverSocket.getLocalPort();
	}

	/**
	 * Starts accepting on a daemon thread.
	 */
	public HttpTunnelServer start() {
		startDaemon(this);
		return this;
	}

	/**
	 * Stops accepting and ends every session.
	 */
	public void stop() throws IOException {
		serverSocket.close();
		for (Session session : sessions.values()) {
			session.stream.close();
		}
	}

	@Override
	public void run() {
		try {
			while (true) {
				Socket socket = serverSocket.accept();
				startDaemon(() -> serve(socket));
			}
		} catch (IOException e) {
			// closed by stop()
		}
	}

	private static void startDaemon(Runnable runnable) {
		Thread thread = new Thread(runnable);
		thread.setDaemon(true);
		thread.start();
	}

	/**
	 * Read path: /P&lt;version&gt;@&lt;client id&gt;@&lt;local address&gt;@&lt;protocol&gt;. Write path:
	 * /S&lt;version&gt;@&lt;client id&gt;@&lt;end point address&gt;@&lt;sequence number&gt;@&lt;Base64 chunk&gt;.
	 * Each connection carries one request.
	 */
	private void serve(Socket socket) {
		try {
			InputStream in = socket.getInputStream();
			String[] requestLine = readLine(in).split(" ");
			String host = "";
			for (String header = readLine(in); !header.isEmpty(); header = readLine(in)) {
				if (header.regionMatches(true, 0, "Host:", 0, 5)) {
					host = header.substring(5).trim();
				}
			}
			String[] parts = requestLine.length == 3 ? requestLine[1].substring(1).split("@", -1) : new String[] {""};
			if (parts[0].startsWith("P") && parts.length >= 2) {
				read(socket, parts[1], host);
				return;
			}
			int status = parts[0].startsWith("S") && parts.length == 5 && write(parts[1], parts[2], parts[4]) ? 200 : 404;
			socket.getOutputStream().write(("HTTP/1.1 " + status + (status == 200 ? " OK" : " Not Found")
					+ "\r\nContent-Length: 0\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
			socket.close();
		} catch (IOException | IllegalArgumentException e) {
			try {
				socket.close();
			} catch (IOException ignored) {
			}
		}
	}

	/**
	 * Answers the preamble (write address line, end point address, padding) and keeps the
	 * connection as the session's stream until the client closes it.
	 */
	private void read(Socket socket, String clientId, String host) throws IOException {
		OutputStream stream = socket.getOutputStream();
		Session session = new Session(Integer.toString(nextEndPointAddress.getAndIncrement()), stream);
		byte[] endPointAddress = session.endPointAddress.getBytes(StandardCharsets.US_ASCII);
		ByteArrayOutputStream response = new ByteArrayOutputStream();
		response.write(("HTTP/1.0 200 OK\r\nContent-Type: application/octet-stream\r\n\r\nWriteAddress: " + host + "\r\n")
				.getBytes(StandardCharsets.US_ASCII));
		writeLengthLittleEndian(response, endPointAddress.length);
		response.write(endPointAddress);
		writeLengthLittleEndian(response, PADDING_LENGTH);
		response.write(new byte[PADDING_LENGTH]);
		synchronized (session) {
			response.writeTo(stream);
			stream.flush();
		}
		sessions.put(clientId, session);
		System.out.println("Tunnel session " + session.endPointAddress + " opened");

		try {
			while (socket.getInputStream().read() >= 0) {
				// the client sends nothing more on this connection
			}
		} catch (IOException ignored) {
		}
		sessions.remove(clientId, session);
		socket.close();
		System.out.println("Tunnel session " + session.endPointAddress + " closed");
	}

	/**
	 * Writes the decoded chunk on the session's stream; false when there is no such session.
	 */
	private boolean write(String clientId, String endPointAddress, String chunk) {
		Session session = sessions.get(clientId);
		if (session == null || !session.endPointAddress.equals(endPointAddress)) {
			return false;
		}
		byte[] data = Base64.getDecoder().decode(chunk);
		try {
			synchronized (session) {
				session.stream.write(data);
				session.stream.flush();
			}
		} catch (IOException e) {
			// the session is ending; its read side sees the close
		}
		return true;
	}

	private static String readLine(InputStream in) throws IOException {
		StringBuilder line = new StringBuilder();
		for (int c = in.read(); c != '\n'; c = in.read()) {
			if (c < 0) {
				throw new IOException("Unexpected end of request");
			}
			if (c != '\r') {
				line.append((char) c);
			}
		}
		return line.toString();
	}

	private static void writeLengthLittleEndian(OutputStream stream, int length) throws IOException {
		stream.write(length & 0xFF);
		stream.write((length >> 8) & 0xFF);
	}

	/**
	 * Serves on the port given as first argument, 8080 when absent, until killed.
	 */
	public static void main(String[] args) throws IOException {
		HttpTunnelServer server = new HttpTunnelServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("HTTP tunnel server listening on port " + server.getPort());
		server.run();
	}
}
