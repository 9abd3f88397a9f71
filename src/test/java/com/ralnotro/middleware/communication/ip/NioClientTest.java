/*
 * Tests NioClient on a loopback server socket: connect, send two arrays as one stream, get the
 * echo of the peer's write, and get a report when the peer closes. Unlike the blocking client,
 * onConnected is awaited with a timeout rather than checked right after initiateConnection,
 * because the connection here completes while the client runs on its own thread.
 */
package com.ralnotro.middleware.communication.ip;

import org.junit.jupiter.api.Test;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.List;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class NioClientTest {

	@Test
	void sendsReceivesAndReportsServerClose() throws Exception {
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			NioClient client = new NioClient();
			RecordingCallback callback = new RecordingCallback();
			// The last argument is 0 here, where the blocking client tests pass 5000.
			client.initiateConnection("127.0.0.1", server.getLocalPort(), callback, new HashMap<String, String>(), 0);
			new Thread(client).start();
			try (Socket peer = server.accept()) {
				peer.setSoTimeout(5000);
				// Connected is awaited after accept because the report comes from the client's
				// thread, not from initiateConnection.
				assertTrue(callback.connected.await(5, SECONDS));
				client.send(List.of("he".getBytes(), "llo".getBytes()));
				assertEquals("hello", new String(peer.getInputStream().readNBytes(5)));
				peer.getOutputStream().write("world".getBytes());
				assertEquals("world", new String(callback.awaitData(5)));
			}
			// When the try block closes the peer, the client gets end of stream and must count the
			// disconnected latch down.
			assertTrue(callback.disconnected.await(5, SECONDS));
		}
	}
}
