/*
 * Tests HttpT2ASocketClient, which carries a byte stream over HTTP requests. The first test runs
 * it against the HttpTunnelServer stub and swaps the default ProxySelector so that every request
 * the client opens can be counted. With that count it checks that a large payload echoes back
 * whole and that send after terminate opens no request. The second test uses a JDK HttpServer
 * whose reply ends partway through a preamble line, and checks that initiateConnection gives up on
 * its own and reports a disconnect.
 */
package com.ralnotro.middleware.communication.ip;

import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.Test;
import stubs.HttpTunnelServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

class HttpT2ASocketClientTest {

	@Test
	void dataSentComesBackOnReadStreamAndSendAfterTerminateIsDropped() throws Exception {
		HttpTunnelServer server = new HttpTunnelServer(0).start();
		// Every request the client opens asks the default selector for its proxy.
		List<URI> requests = new CopyOnWriteArrayList<URI>();
		ProxySelector previous = ProxySelector.getDefault();
		ProxySelector.setDefault(new ProxySelector() {
			@Override
			public List<Proxy> select(URI uri) {
				requests.add(uri);
				// NO_PROXY keeps every request direct to the stub while still recording it.
				return List.of(Proxy.NO_PROXY);
			}

			@Override
			public void connectFailed(URI uri, SocketAddress address, IOException e) {
			}
		});
		// The selector is process-wide, so it is restored in finally even when an assertion fails.
		try {
			HttpT2ASocketClient client = new HttpT2ASocketClient(false);
			RecordingCallback callback = new RecordingCallback();
			client.initiateConnection("127.0.0.1", server.getPort(), callback, new HashMap<String, String>(), 5000);
			assertEquals(0, callback.connected.getCount());
			new Thread(client).start();

			// Longer than one URL can carry, so it goes as several chunks.
			byte[] payload = new byte[3000];
			for (int i = 0; i < payload.length; i++) {
				// Each byte is i * 7 truncated to a byte, so a misordered or dropped chunk changes
				// the data and fails the array comparison.
				payload[i] = (byte) (i * 7);
			}
			client.send(payload, 0, payload.length);
			assertArrayEquals(payload, callback.awaitData(payload.length));
			// The count after a full round trip is the baseline for the check below.
			int requestCount = requests.size();

			client.terminate();
			client.send(payload, 0, 1);
			// An unchanged count proves the send after terminate opened no HTTP request.
			assertEquals(requestCount, requests.size());
			// Terminating is not a disconnect: the latch still holds its one count.
			assertEquals(1, callback.disconnected.getCount());
		} finally {
			ProxySelector.setDefault(previous);
			server.stop();
		}
	}

	@Test
	void readStreamEndingInsideThePreambleEndsInDisconnected() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			// The body stops mid-line with no line ending, and the exchange closes right after, so
			// the client reaches end of stream inside the preamble.
			byte[] partialLine = "Address: 127.0.0".getBytes(StandardCharsets.US_ASCII);
			exchange.sendResponseHeaders(200, partialLine.length);
			exchange.getResponseBody().write(partialLine);
			exchange.close();
		});
		server.start();
		try {
			RecordingCallback callback = new RecordingCallback();
			// assertTimeoutPreemptively runs the call on another thread and aborts it after 10
			// seconds, so a client that waits forever for the rest of the line fails the test.
			assertTimeoutPreemptively(Duration.ofSeconds(10), () -> new HttpT2ASocketClient(false)
					.initiateConnection("127.0.0.1", server.getAddress().getPort(), callback, new HashMap<String, String>(), 5000));
			assertEquals(0, callback.disconnected.getCount());
			assertEquals(1, callback.connected.getCount());
		} finally {
			server.stop(0);
		}
	}
}
