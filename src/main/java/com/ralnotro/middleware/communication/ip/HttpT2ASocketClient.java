/*
 * Runs a duplex byte channel over plain HTTP or HTTPS GET requests, through an optional HTTP
 * proxy. initiateConnection opens one long-lived "read" GET and parses its preamble, which gives
 * the host and port for writes and a server end point address. It then calls onConnected, and
 * run() streams each later byte of that response to the callback. send() turns outgoing bytes into
 * a series of short "write" GETs through HttpUrlEncoder and retries each one. The volatile flags
 * terminateRequested and readConnectionTerminated, and the sendFailed flag, link the two
 * directions so that a failure or terminate on one side stops the other. send and run depend on
 * state that initiateConnection sets, so they belong after onConnected.
 */
package com.ralnotro.middleware.communication.ip;

import com.ralnotro.middleware.activbase.MessageBuilder;
import com.ralnotro.middleware.activbase.MessageHandler;
import com.ralnotro.middleware.activbase.MessageValidator;
import com.ralnotro.middleware.activbase.MiddlewareException;
import com.ralnotro.middleware.activbase.Uuid;
import com.ralnotro.middleware.communication.ICommunicationComponent;
import com.ralnotro.middleware.communication.ICommunicationComponentCallback;
import com.ralnotro.middleware.communication.TunnelType;
import com.ralnotro.middleware.misc.Base64Converter;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

public class HttpT2ASocketClient implements Runnable, ICommunicationComponent {
	
	/**
	 * Placed after "P" in read URLs and after "S" in write URLs, so both carry the version as
	 * "/P0" or "/S0".
	 */
	private static final int PROTOCOL_VERSION = 0; 
	
	private final Logger log = Logger.getLogger(HttpT2ASocketClient.class.getPackage().getName());
	
	/**
	 * Set by terminate() and read by run() and send(), which may be on other threads. When it is
	 * true, closing the read stream is not reported as an unexpected disconnect.
	 */
	private volatile boolean terminateRequested;
	
	private ICommunicationComponentCallback callback;
	
	private HttpURLConnection readConnection;
	private InputStream readConnectionInputStream;
	
	private Proxy proxy; 
	
	private final String clientUuid;
	
	private String writeLocation;
	private int writePort;
	
	private String readLocation;
	private int readPort;
	
	private String serverEndPointAddress;
	
	private final boolean isSSLTunnel;
	
	/**
	 * Serializes a fresh Uuid into a MessageBuilder and Base64-encodes the bytes. The result is
	 * the client id placed in every read and write URL. If serialize throws, the trace is printed
	 * and the id is encoded from whatever the builder holds.
	 */
	public HttpT2ASocketClient(boolean isSSLTunnel) {
		this.isSSLTunnel = isSSLTunnel;
		MessageBuilder messageBuilder = new MessageBuilder();
		try {
			new Uuid().serialize(messageBuilder);
		} catch (MiddlewareException e) {
			e.printStackTrace();
		}
		clientUuid = Base64Converter.encode(messageBuilder.getMessage(), 0, messageBuilder.getLength());
		
	}
	
	@Override
	public void initiateConnection(String location, int port, ICommunicationComponentCallback callback, Map<String, String> parameterMap, int timeout) throws IOException {
		this.callback = callback;
		
		// A port of 0 selects the scheme default, 80 for HTTP or 443 for HTTPS.
		if (port == 0) {
			port = !isSSLTunnel ? 80 : 443;
		}
		
		readLocation = location;
		readPort = port;
		
		// Any exception in this block goes to the catch, which closes, reports onDisconnected and
		// returns before onConnected. That includes a non-numeric proxy port, a bad URL, a failed
		// connect or a malformed preamble. The callback therefore gets one of the two calls, not
		// both.
		try {
			String tunnelHost = getProperty("activ.proxyHost", parameterMap);
			if (tunnelHost != null) {
				// With no proxy port given, the proxy port defaults to 80.
				int tunnelPort = 80;
				String proxyPortStr = getProperty("activ.proxyPort", parameterMap);
				if (proxyPortStr != null) {
					tunnelPort = Integer.parseInt(proxyPortStr);
				}
				proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(tunnelHost, tunnelPort));
			}

			StringBuilder urlSb = new StringBuilder(!isSSLTunnel ? "http://" : "https://");
			urlSb.append(location);

			if (!isSSLTunnel) {
				if (port != 80) {
					urlSb.append(":").append(port);
				}
			} else {
				if (port != 443) {
					urlSb.append(":").append(port);
				}
			}
			urlSb.append("/P");
			urlSb.append(PROTOCOL_VERSION);
			urlSb.append("@");
			urlSb.append(clientUuid);
			urlSb.append("@");

			// If the local host lookup fails, the address stays empty and the URL holds two
			// adjacent "@" separators.
			String localAddress = "";
			try {
				localAddress = InetAddress.getLocalHost().getHostAddress();
			} catch (Throwable t) {}
			
			urlSb.append(localAddress);
			urlSb.append("@");
			urlSb.append(getProperty("activ.protocol", parameterMap));
			
			URL url = new URL(urlSb.toString());
			if (proxy == null) {
				readConnection = (HttpURLConnection)url.openConnection();
			} else {
				readConnection = (HttpURLConnection)url.openConnection(proxy);
			}
			readConnection.setRequestMethod("GET");
			readConnection.setDoInput(true);
			readConnection.setUseCaches(false);
			// A read timeout of 0 lets the long-lived read stream wait without limit. Only the
			// connect timeout comes from the argument, with 30000 ms used when it is 0.
			if (timeout != 0) {
				readConnection.setConnectTimeout(timeout);
				readConnection.setReadTimeout(0);
			} else {
				readConnection.setConnectTimeout(30000);
				readConnection.setReadTimeout(0);
			}
			
			// getInputStream sends the GET and blocks until the response headers arrive. The body
			// that follows is the preamble and then the data stream.
			readConnectionInputStream = readConnection.getInputStream();
			
			readWriteIPAddress();
		} catch (Exception e) {
			log.severe("Failed to open Http connection with exception: " + e.getMessage());
			closeReadConnection();
			callback.onDisconnected();
			return;
		}
		callback.onConnected();
	}
	
	/**
	 * Consumes the preamble before any data reaches run(), in this order: one text line, a
	 * length-prefixed end point address, then length-prefixed padding. The text after the first
	 * ':' of the line, trimmed, gives the write target. Empty text reuses the read host and port,
	 * "wh:8081" gives host "wh" and port 8081, and "wh" alone gives the scheme default port.
	 */
	private void readWriteIPAddress() throws IOException, MiddlewareException {
		MessageValidator messageValidator = new MessageValidator();
		
		StringBuilder ipAddressBuilder = new StringBuilder();
		boolean headerDone = false;
		while (!headerDone) {
			int i = readConnectionInputStream.read();
			switch (i) {
			case -1:
				throw new IOException("Read stream ended inside the preamble");
			case '\r':
				break;
			case '\n':
				headerDone = true;
				break;
			default:
				ipAddressBuilder.append((char)i);
				break;
			}
		}
		String ipAddress = ipAddressBuilder.toString();
		// When the line has no ':', indexOf returns -1 and substring(0) keeps the whole line.
		ipAddress = ipAddress.substring(ipAddress.indexOf(':') + 1);
		ipAddress = ipAddress.trim();
		if (ipAddress.equals("")) {
			writeLocation = readLocation;
			writePort = readPort;
		} else {
			if (ipAddress.indexOf(':') != -1) {
				String[] address = ipAddress.split(":");
				writeLocation = address[0];
				writePort = Integer.parseInt(address[1]);
			} else {
				writeLocation = ipAddress;
				writePort = !isSSLTunnel ? 80 : 443;
			}
		}
		
		// The length is a two-byte little-endian unsigned short, so the bytes 0x0A 0x00 mean 10.
		// That many bytes follow, and each one becomes a char of the address.
		byte[] serverEndPointAddressLengthArray = new byte[2];
		serverEndPointAddressLengthArray[0] = (byte)readConnectionInputStream.read();
		serverEndPointAddressLengthArray[1] = (byte)readConnectionInputStream.read();
		messageValidator.initialize(serverEndPointAddressLengthArray, serverEndPointAddressLengthArray.length);
		int serverEndPointAddressLength = messageValidator.validateUnsignedBinaryIntegralShort(MessageHandler.Endian.ENDIAN_LITTLE);
		StringBuilder serverEndPointAddressBuilder = new StringBuilder();
		for (int i = 0; i < serverEndPointAddressLength; i++) {
			serverEndPointAddressBuilder.append((char)readConnectionInputStream.read());
		}
		serverEndPointAddress = serverEndPointAddressBuilder.toString();
		
		// The padding length uses the same encoding and its bytes are discarded. This leaves the
		// stream on the first data byte for run().
		byte[] paddingLengthArray = new byte[2];
		paddingLengthArray[0] = (byte)readConnectionInputStream.read();
		paddingLengthArray[1] = (byte)readConnectionInputStream.read();
		messageValidator.initialize(paddingLengthArray, paddingLengthArray.length);
		int paddingLength = messageValidator.validateUnsignedBinaryIntegralShort(MessageHandler.Endian.ENDIAN_LITTLE);
		for (int i = 0; i < paddingLength; i++) {
			readConnectionInputStream.read();
		}
	}

	/**
	 * Looks in the parameter map first, then the system properties, and treats an empty string as
	 * absent.
	 */
	private String getProperty(String propertyName, Map<String, String> parameterMap) {
		String value = parameterMap.get(propertyName);
		if (value == null) {
			value = System.getProperty(propertyName);
		}
		if (value != null && value.length() == 0) {
			value = null;
		}
		return value;
	}

	
	/**
	 * One buffer is reused for every read, so onDataRead must use the bytes before it returns,
	 * because the next read overwrites them.
	 */
	private byte[] readConnectionReadBuffer = new byte[65536];
	/**
	 * Set by the run() thread and checked by send(), so writes stop once the read side has ended.
	 */
	private volatile boolean readConnectionTerminated;
	
	/**
	 * Runs until the stream ends or a read throws. It sets readConnectionTerminated before
	 * closing, so a concurrent send() stops retrying. onDisconnected is called only when the end
	 * was not caused by terminate().
	 */
	@Override
	public void run() {
		int numRead = 0;
		
		while(true) {
			try {
				numRead = readConnectionInputStream.read(readConnectionReadBuffer, 0, readConnectionReadBuffer.length);
				if (numRead < 0) {
					break;
				}
			} catch (IOException e) {
				readConnectionTerminated = true;
				closeReadConnection();
				if (!terminateRequested) {
					log.warning("Primary HTTP connection closed with exception: " + e.getMessage());
					callback.onDisconnected();
				}
				return;
			}
			callback.onDataRead(readConnectionReadBuffer, numRead);
		}
		readConnectionTerminated = true;
		closeReadConnection();
		if (!terminateRequested) {
			callback.onDisconnected();
		}
	}

	@Override
	public Runnable getRunnable() {
		return this;
	}

	/**
	 * Used only to drain write responses, whose content is discarded.
	 */
	private byte[] writeConnectionReadBuffer = new byte[65536];
	/**
	 * Reused on every send; buildRequestUrls clears it before filling it.
	 */
	private List<String> requestUrls = new ArrayList<String>();
	/**
	 * Once set, this flag stays set and every later send() returns without sending anything.
	 */
	private boolean sendFailed;
	private static final int SEND_RETRY_TIMEOUT = 500;
	private static final int RETRY_ATTEMPTS = 3;
	private HttpUrlEncoder httpUrlEncoder = new HttpUrlEncoder();

	/**
	 * Sends nothing once a terminate, an earlier send failure or the end of the read side has been
	 * seen. Otherwise it builds the prefix "/S0@<id>@<server end point address>@" and sends each
	 * chunk URL in order.
	 */
	@Override
	public void send(byte[] data, int offset, int length) throws IOException {
		if (terminateRequested || sendFailed || readConnectionTerminated) {
			return;
		}
		
		StringBuilder urlPrefixSb = new StringBuilder(!isSSLTunnel ? "http://" : "https://");
		urlPrefixSb.append(writeLocation);
		if (!isSSLTunnel) {
			if (writePort != 80) {
				urlPrefixSb.append(":").append(writePort);
			}
		} else {
			if (writePort != 443) {
				urlPrefixSb.append(":").append(writePort);
			}
		}
		urlPrefixSb.append("/S");
		urlPrefixSb.append(PROTOCOL_VERSION);
		urlPrefixSb.append("@");
		urlPrefixSb.append(clientUuid);
		urlPrefixSb.append("@");

		urlPrefixSb.append(serverEndPointAddress);
		urlPrefixSb.append("@");
		String urlPrefix = urlPrefixSb.toString();
		
		httpUrlEncoder.buildRequestUrls(requestUrls, urlPrefix, data, offset, length);
		// Each URL gets a first attempt plus up to three retries, 500 ms apart. retryAttempts
		// counts 1, 2 and 3 and keeps retrying, and at 4 it exceeds RETRY_ATTEMPTS, so a chunk
		// fails after four attempts. The later URLs are then never sent.
		for (String urlString : requestUrls) {
			boolean sendAttemptFailed = false;
			int retryAttempts = 0;
			do {
				HttpURLConnection writeConnection = null;
				try {
					if (sendAttemptFailed) {
						try {
							Thread.sleep(SEND_RETRY_TIMEOUT);
						} catch (InterruptedException e) {
						}
					}
						
					URL url = new URL(urlString);
					if (proxy == null) {
						writeConnection = (HttpURLConnection)url.openConnection();
					} else {
						writeConnection = (HttpURLConnection)url.openConnection(proxy);
					}
					
					writeConnection.setRequestMethod("GET");
					writeConnection.setDoInput(true);
					writeConnection.setUseCaches(false);
					writeConnection.setConnectTimeout(30 * 1000);
					writeConnection.setReadTimeout(30 * 1000);
					
					// HttpURLConnection throws IOException on an error status, which counts as a
					// failed attempt. A successful body is read to the end and dropped.
					InputStream writeConnectionInputStream = writeConnection.getInputStream();
					int numRead = 0;
					while(true) {
						numRead = writeConnectionInputStream.read(writeConnectionReadBuffer, 0, writeConnectionReadBuffer.length);
						if (numRead < 0) {
							break;
						}
					}
					writeConnectionInputStream.close();
					sendAttemptFailed = false;
				} catch (IOException e) {
					sendAttemptFailed = true;
					if (writeConnection != null) {
						writeConnection.disconnect();
					}
					// If the session is already ending, the chunk is abandoned quietly without
					// logging or closing.
					if (terminateRequested || readConnectionTerminated) {
						sendFailed = true;
						return;
					}
					
					log.warning("Failed to send HTTP GET command with exception: " + e.getMessage());							
					
					retryAttempts++;
					if (retryAttempts > RETRY_ATTEMPTS) {
						sendFailed = true;
						// Closing the read stream makes run() hit an exception or the end of
						// stream, so the failure is reported through onDisconnected there.
						closeReadConnection();
						return;
					}
				}
			} while (sendAttemptFailed && !terminateRequested && !readConnectionTerminated);
		}
	}
	
	@Override
	public void send(List<byte[]> dataList) throws IOException {
		byte[] writeBuffer = getWriteBuffer(dataList);
		send(writeBuffer, 0 , writeBuffer.length);
	}
	
	/**
	 * A single array is returned as is, without copying. Several arrays are concatenated in list
	 * order, for example lengths 3 and 5 give one 8-byte array.
	 */
	private byte[] getWriteBuffer(List<byte[]> dataList) {
		int dataListSize = dataList.size(); 
		if (dataListSize == 1) {
			return dataList.get(0);
		} else {
			int totalBufferSize = 0;
    		for (int i = 0; i < dataListSize; i++) {
    			byte[] buffer = dataList.get(i);
    			totalBufferSize += buffer.length;
    		}
    		byte[] ret = new byte[totalBufferSize];
    		int copyOffset = 0;
    		for (int i = 0; i < dataListSize; i++) {
    			byte[] buffer = dataList.get(i);
    			System.arraycopy(buffer, 0, ret, copyOffset, buffer.length);
    			copyOffset += buffer.length;
    		}
    		return ret;
		}
	}
	
	@Override
	public void setTcpNoDelay(int noDelayValue) throws IOException {
        /* Nothing to do here */
	}

	/**
	 * The flag is set before closing so that the exception this causes in run() is not reported as
	 * a disconnect.
	 */
	@Override
	public void terminate() {
		terminateRequested = true;
		closeReadConnection();
	}

	/**
	 * Can run more than once from different paths. The null checks cover a failure before the
	 * connection or stream existed, and close errors are ignored.
	 */
	private void closeReadConnection() {
		try {
			if (readConnectionInputStream != null) {
				readConnectionInputStream.close();
			}
			if (readConnection != null) {
				readConnection.disconnect();
			}
		} catch (IOException e) {
		}
	}

	/**
	 * Manual check. It connects with empty parameters to the host and port given as arguments
	 * (172.16.16.186 and 80 when absent), starts the read loop from onConnected and prints the
	 * received bytes as text.
	 */
	public static void main(String[] args) {
		try {
			final HttpT2ASocketClient client = new HttpT2ASocketClient(false);
			client.initiateConnection(args.length > 0 ? args[0] : "172.16.16.186", args.length > 1 ? Integer.parseInt(args[1]) : 80, new ICommunicationComponentCallback(){

				@Override
				public void onDataRead(byte[] data, int length, InetAddress sourceAddress, int sourcePort) {
					
				}

				@Override
				public void onDataRead(byte[] data, int length) {
					String s = new String(data, 0 , length);
					System.out.print(s);
				}

				@Override
				public void onConnected() {
					System.out.println("Client on connect");
					// run() needs the stream that initiateConnection opened, so the reader thread
					// starts only after onConnected.
					Thread ioThread = new Thread(client);
					ioThread.start();
				}

				@Override
				public void onDisconnected() {
					System.out.println();
					System.out.println("Client on disconnect");
				}
				
			}, new HashMap<String, String>(), 0);
		
			try {
				// Keeps main alive while the reader thread prints the incoming data.
				Thread.sleep(Long.MAX_VALUE);
			} catch (InterruptedException e) {
			}

		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}

	@Override
	public TunnelType getTunnelType() {
		return TunnelType.HTTP_T2;
	}

}
