/*
 * Tests BlockingSocketClient over real loopback sockets: a direct connection with a fixed local
 * bind address and receive buffer size, a tunnel through an HTTP CONNECT proxy, a proxy refusal,
 * and TLS with host name checking. Each test sets up a local server or fake proxy first, then
 * calls initiateConnection. The assertions after that call require onConnected or onDisconnected
 * to have fired before it returns. Only after that is the client started on its own thread for
 * reading, while send is called from the test thread. RecordingCallback gathers the reads, and
 * serveProxy stands in for the proxy.
 */
package com.ralnotro.middleware.communication.ip;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.EOFException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class BlockingSocketClientTest {

	@Test
	void bindsSendsReceivesIntoRxBufferAndReportsServerClose() throws Exception {
		// A port that is free now: a server socket on port 0 gets one from the system, and it is
		// closed at once so the client can bind to that port.
		int bindPort;
		try (ServerSocket probe = new ServerSocket(0)) {
			bindPort = probe.getLocalPort();
		}
		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("bind", "127.0.0.1:" + bindPort);
		parameters.put("rxBufferSize", "100000");
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			BlockingSocketClient client = new BlockingSocketClient(false);
			RecordingCallback callback = new RecordingCallback();
			// Bind makes the client use bindPort as its local port, which the server side checks
			// through peer.getPort(); rxBufferSize is checked through the array handed to
			// onDataRead.
			client.initiateConnection("127.0.0.1", server.getLocalPort(), callback, parameters, 5000);
			assertEquals(0, callback.connected.getCount());
			// Reads run only on this thread, so the echo and the close report below depend on it.
			new Thread(client).start();
			try (Socket peer = server.accept()) {
				peer.setSoTimeout(5000);
				assertEquals(bindPort, peer.getPort());
				// The two arrays go out as one stream, so the peer reads the five bytes "hello" in
				// order.
				client.send(List.of("he".getBytes(), "llo".getBytes()));
				assertEquals("hello", new String(peer.getInputStream().readNBytes(5)));
				peer.getOutputStream().write("world".getBytes());
				assertEquals("world", new String(callback.awaitData(5)));
				// The client hands over its whole receive array, 100000 long, and tells how many
				// bytes are valid in numRead.
				assertEquals(100000, callback.lastBuffer.length);
			}
			// Closing the peer at the end of the try block gives the client end of stream, which
			// it must report as a disconnect.
			assertTrue(callback.disconnected.await(5, SECONDS));
		}
	}

	@Test
	void tunnelsThroughConnectProxyWithBasicAuthorization() throws Exception {
		try (ServerSocket proxy = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			CompletableFuture<String> request = serveProxy(proxy, "HTTP/1.0 200 Connection established");
			BlockingSocketClient client = new BlockingSocketClient(false);
			RecordingCallback callback = new RecordingCallback();
			// The host router.test is only named in the CONNECT line, and the fake proxy never
			// resolves it, so the test needs no DNS.
			client.initiateConnection("router.test", 9000, callback, proxyParameters(proxy), 5000);
			assertEquals(0, callback.connected.getCount());
			new Thread(client).start();

			String header = request.get(5, SECONDS);
			// The proxy saw the request line first, with host and port as given and HTTP/1.0.
			assertTrue(header.startsWith("CONNECT router.test:9000 HTTP/1.0\r\n"), header);
			// Basic credentials are the Base64 of "user:secret", which matches activ.proxyUser and
			// activ.proxyPassword from proxyParameters.
			String credentials = Base64.getEncoder().encodeToString("user:secret".getBytes(StandardCharsets.US_ASCII));
			assertTrue(header.contains("\r\nProxy-Authorization: Basic " + credentials + "\r\n"), header);

			// After the 200 reply the fake proxy echoes every byte, so "ping" coming back shows
			// the tunnel carries data both ways.
			client.send("ping".getBytes(), 0, 4);
			assertEquals("ping", new String(callback.awaitData(4)));
			client.terminate();
		}
	}

	@Test
	void proxyRefusalEndsInDisconnected() throws Exception {
		try (ServerSocket proxy = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			// A 407 status means the tunnel is refused; nothing after the status line matters
			// because the client never sends data.
			serveProxy(proxy, "HTTP/1.0 407 Proxy Authentication Required");
			RecordingCallback callback = new RecordingCallback();
			// No reader thread is started: the refusal must be fully reported inside
			// initiateConnection.
			new BlockingSocketClient(false).initiateConnection("router.test", 9000, callback, proxyParameters(proxy), 5000);
			assertEquals(0, callback.disconnected.getCount());
			assertEquals(1, callback.connected.getCount());
		}
	}

	@Test
	void sslConnectsOnlyToTheHostItsCertificateNames(@TempDir Path folder) throws Exception {
		// A trusted certificate issued for localhost alone.
		Path keyStoreFile = folder.resolve("localhost.p12");
		// keytool from the running JDK writes a PKCS12 store with one RSA key pair whose
		// certificate names only localhost, both in CN and in the DNS subject alternative name.
		Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
				"-genkeypair", "-keystore", keyStoreFile.toString(), "-storetype", "PKCS12", "-storepass", "secret",
				"-alias", "localhost", "-keyalg", "RSA", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost")
				.inheritIO().start();
		// A nonzero exit means no keystore exists, so the test stops here.
		assertEquals(0, keytool.waitFor());
		KeyStore keyStore = KeyStore.getInstance(keyStoreFile.toFile(), "secret".toCharArray());
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(keyStore, "secret".toCharArray());
		TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		// The same store serves as the server's key and as the trust store, so its self-signed
		// certificate is trusted.
		trust.init(keyStore);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
		SSLContext previous = SSLContext.getDefault();
		// The client is not given an SSLContext, so the test makes this one the process default;
		// the finally block puts the previous default back for other tests.
		SSLContext.setDefault(context);
		// A backlog of 2 covers the two connections made below, the accepted one and the refused
		// one.
		try (SSLServerSocket server = (SSLServerSocket) context.getServerSocketFactory().createServerSocket(0, 2, InetAddress.getLoopbackAddress())) {
			// The echo server serves one connection at a time until the socket is closed. A failed
			// handshake only throws inside the loop, so the next accept still runs.
			Thread thread = new Thread(() -> {
				while (true) {
					try (SSLSocket peer = (SSLSocket) server.accept()) {
						peer.getInputStream().transferTo(peer.getOutputStream());
					} catch (Exception e) {
						// accept throws once the try-with-resources closes the server, and that is
						// the only way out of the loop.
						if (server.isClosed()) {
							return;
						}
					}
				}
			});
			// As a daemon, the thread cannot keep the JVM alive if it is still blocked somewhere.
			thread.setDaemon(true);
			thread.start();

			// Passing true turns on TLS, as the two outcomes below show: the name check passes for
			// localhost and fails for the bare address.
			BlockingSocketClient client = new BlockingSocketClient(true);
			RecordingCallback callback = new RecordingCallback();
			client.initiateConnection("localhost", server.getLocalPort(), callback, new HashMap<String, String>(), 5000);
			assertEquals(0, callback.connected.getCount());
			new Thread(client).start();
			client.send("ping".getBytes(), 0, 4);
			assertEquals("ping", new String(callback.awaitData(4)));
			client.terminate();

			RecordingCallback refused = new RecordingCallback();
			new BlockingSocketClient(true).initiateConnection("127.0.0.1", server.getLocalPort(), refused, new HashMap<String, String>(), 5000);
			assertEquals(0, refused.disconnected.getCount());
			assertEquals(1, refused.connected.getCount());
		} finally {
			SSLContext.setDefault(previous);
		}
	}

	/**
	 * The proxy keys all carry the activ. prefix, and the port is passed as decimal text.
	 */
	private static Map<String, String> proxyParameters(ServerSocket proxy) {
		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("activ.proxyHost", "127.0.0.1");
		parameters.put("activ.proxyPort", Integer.toString(proxy.getLocalPort()));
		parameters.put("activ.proxyUser", "user");
		parameters.put("activ.proxyPassword", "secret");
		return parameters;
	}

	/**
	 * Accepts one connection, completes with the request header, answers with the status line and
	 * then echoes what it receives.
	 */
	private static CompletableFuture<String> serveProxy(ServerSocket proxy, String statusLine) {
		// The future completes only with the request header, so a test can check what the client
		// sent while the thread goes on serving.
		CompletableFuture<String> request = new CompletableFuture<String>();
		Thread thread = new Thread(() -> {
			try (Socket socket = proxy.accept()) {
				// The timeout keeps a client that never finishes its header from blocking the
				// thread forever.
				socket.setSoTimeout(5000);
				InputStream in = socket.getInputStream();
				StringBuilder header = new StringBuilder();
				// The header is read one byte at a time so that no byte after the blank line is
				// consumed, because those bytes belong to the echoed tunnel data.
				while (header.indexOf("\r\n\r\n") < 0) {
					int b = in.read();
					if (b < 0) {
						// If the stream ends before the blank line, the future fails instead of
						// hanging the test.
						throw new EOFException();
					}
					header.append((char) b);
				}
				// The header is completed before the reply is written, so the test sees it even if
				// the write fails.
				request.complete(header.toString());
				socket.getOutputStream().write((statusLine + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
				// After the status line and blank line, everything the client sends is copied back
				// until it closes.
				in.transferTo(socket.getOutputStream());
			} catch (Exception e) {
				request.completeExceptionally(e);
			}
		});
		thread.setDaemon(true);
		thread.start();
		return request;
	}
}
