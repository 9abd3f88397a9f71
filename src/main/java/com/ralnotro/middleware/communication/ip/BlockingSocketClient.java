/*
 * Provides a blocking TCP client that opens a connection, either directly or through an HTTP
 * CONNECT proxy, and optionally wraps it in TLS. initiateConnection builds the socket, applies
 * options from the parameter map or system properties, and then reports onConnected or
 * onDisconnected to the callback. After that, run is meant to go on its own thread, where it reads
 * into a shared buffer and passes each chunk to the callback. Writes happen on the caller's thread
 * through send. terminate sets a flag that is shared with run, so a deliberate close is not
 * reported as a disconnect.
 */
package com.ralnotro.middleware.communication.ip;

import com.ralnotro.middleware.communication.ICommunicationComponent;
import com.ralnotro.middleware.communication.ICommunicationComponentCallback;
import com.ralnotro.middleware.communication.TunnelType;
import com.ralnotro.middleware.misc.Base64Converter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.logging.Logger;

import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import sun.net.www.protocol.http.HttpURLConnection;

/**
 * BlockingSocketClient.
 * this is 'regular', blocking socket.
 * Incoming data is read by run(); writes are done on the caller's thread.
 */
public class BlockingSocketClient implements Runnable, ICommunicationComponent {
    private final Logger log = Logger.getLogger(BlockingSocketClient.class.getPackage().getName());
    private ICommunicationComponentCallback callback;
    private Map<String, String> parameterMap;
    /**
     * Volatile because terminate is called from another thread while run is blocked in its read
     * loop.
     */
    private volatile boolean terminateRequested = false;
    private Socket socket;
    private InputStream socketInputStream;
    private OutputStream socketOutputStream;
    /**
     * When true, a TLS layer is put over the connected socket, or over the proxy tunnel, before
     * the streams are taken.
     */
    private final boolean isSSLTunnel;

    public BlockingSocketClient(boolean isSSLTunnel) {
        this.isSSLTunnel = isSSLTunnel;

    }

    @Override
    public void initiateConnection(String location, int port, ICommunicationComponentCallback callback, Map<String, String> parameterMap, int connectionTimeout) throws IOException {

        // When a proxy host is set, the connection goes through a CONNECT tunnel; otherwise it
        // goes straight to location:port.
        String tunnelHost = getProperty("activ.proxyHost", parameterMap);

        this.parameterMap = parameterMap;

        this.callback = callback;

        try {
            if (tunnelHost != null) {


                // Defaults to 80 when activ.proxyPort is absent or empty; a non-numeric value
                // throws, and the outer catch reports it as a disconnect.
                int tunnelPort = 80; // port to use for proxy connection
                String proxyPortStr = getProperty("activ.proxyPort", parameterMap);
                if (proxyPortStr != null) {
                    tunnelPort = Integer.parseInt(proxyPortStr);
                }

                String proxyUser = getProperty("activ.proxyUser", parameterMap);
                String proxyPassword = getProperty("activ.proxyPassword", parameterMap);
                String proxyAuthorizationMethod = getProperty("activ.proxyAuthorization", parameterMap);


                socket = new Socket(Proxy.NO_PROXY);
                String bindStr = getProperty("bind", parameterMap);
                if (bindStr != null) {
                    if (bindStr.contains(":")) {
                        String[] parsedBindAddress = bindStr.split(":");
                        int bindPort;
                        try {
                            bindPort = Integer.parseInt(parsedBindAddress[1]);
                        } catch (NumberFormatException ignored) {
                            bindPort = 0;
                        }

                        socket.bind(new InetSocketAddress(parsedBindAddress[0], bindPort));

                    } else {
                        socket.bind(new InetSocketAddress(bindStr, 0));
                    }
                }

                // The TCP connection goes to the proxy, not the target; the target is named only
                // in the CONNECT request.
                socket.connect(new InetSocketAddress(tunnelHost, tunnelPort), connectionTimeout);

                doTunnelHandshake(socket, location, port, tunnelHost, tunnelPort, proxyAuthorizationMethod
                        , proxyUser, proxyPassword);

            } else {
                socket = new Socket(Proxy.NO_PROXY);
                String bindStr = getProperty("bind", parameterMap);
                if (bindStr != null) {
                    if (bindStr.contains(":")) {
                        String[] parsedBindAddress = bindStr.split(":");
                        int bindPort;
                        try {
                            bindPort = Integer.parseInt(parsedBindAddress[1]);
                        } catch (NumberFormatException ignored) {
                            bindPort = 0;
                        }

                        socket.bind(new InetSocketAddress(parsedBindAddress[0], bindPort));

                    } else {
                        socket.bind(new InetSocketAddress(bindStr, 0));
                    }
                }
                socket.connect(new InetSocketAddress(location, port), connectionTimeout);
            }
        } catch (Exception e) {
            log.severe("Failed to open socket with exception: " + e.getMessage());
            // Every open failure, including a proxy refusal, closes the socket and is reported as a
            // disconnect, never thrown. The streams then stay null.
            cleanUp();
            callback.onDisconnected();
            return;
        }

        // end of tunnel
        if (parameterMap != null && (parameterMap.containsKey("noDelay")
                || parameterMap.containsKey("localNagle") && parameterMap.get("localNagle").toLowerCase().equals("off"))) {
            socket.setTcpNoDelay(true);
        }

        // Both sizes share one try, so an unparsable txBufferSize also skips the rxBufferSize
        // setting.
        try {
            if (parameterMap != null && parameterMap.containsKey("txBufferSize")) {
                socket.setSendBufferSize(Integer.parseInt(parameterMap.get("txBufferSize")));
            }

            if (parameterMap != null && parameterMap.containsKey("rxBufferSize")) {
                int rxBufferSize = Integer.parseInt(parameterMap.get("rxBufferSize"));
                socket.setReceiveBufferSize(rxBufferSize);

                // Grow the readBuffer to at least the requested receive buffer size.
                if (readBuffer.length < rxBufferSize) {
                    //The readBuffer is too small, so it is updated.
                    readBuffer = new byte[rxBufferSize];
                }
            }
        } catch (Exception e) {
            log.severe("Failed to parse socket Buffer Size with exception: " + e.getMessage());
        }


        if (this.isSSLTunnel) {

            SSLSocket sslSocket = null;
            try {
                SSLSocketFactory factory = (SSLSocketFactory) SSLSocketFactory.getDefault();
                // The true flag makes closing sslSocket also close the underlying socket.
                sslSocket = (SSLSocket) factory.createSocket(socket, location, port, true);
                // The certificate must name the target host, as for HTTPS.
                SSLParameters sslParameters = sslSocket.getSSLParameters();
                sslParameters.setEndpointIdentificationAlgorithm("HTTPS");
                sslSocket.setSSLParameters(sslParameters);

                // The listener may be notified on another thread, so the latch holds this thread
                // until the handshake-completed event arrives.
                final CountDownLatch latch = new CountDownLatch(1);

                sslSocket.addHandshakeCompletedListener(new HandshakeCompletedListener() {
                    @Override
                    public void handshakeCompleted(HandshakeCompletedEvent event) {
                        latch.countDown();
                    }
                });

                sslSocket.startHandshake();

                try {

                    latch.await();
                } catch (InterruptedException ignored) {

                }
            } catch (IOException e) {
                if (sslSocket != null) sslSocket.close();
                callback.onDisconnected();
                return;
            }

            // Replacing the field means the streams below, and every later close, go through the
            // TLS socket.
            socket = sslSocket;

        }

        // Streams are taken only after any TLS wrap, and onConnected fires only after both are
        // set, because send and run use them directly.
        socketInputStream = socket.getInputStream();
        socketOutputStream = socket.getOutputStream();

        callback.onConnected();
    }

    /**
     * Looks in the parameter map first and then in the system properties, treating an empty string
     * as absent. For example, an empty activ.proxyHost in both places yields null, so the
     * connection is direct.
     */
    private String getProperty(String propertyName, Map<String, String> parameterMap) {
        String value = parameterMap.get(propertyName);
        if (value == null)
            value = System.getProperty(propertyName);

        if ((value != null) && (value.length() == 0))
            value = null;

        return value;
    }

    /**
     * Sends an HTTP/1.0 CONNECT for host:port over the already connected proxy socket and throws
     * IOException unless the proxy's status line reports success.
     */
    private void doTunnelHandshake(Socket tunnel, String host, int port, String tunnelHost, int tunnelPort,
                                   String proxyAuthorization, String proxyUser, String proxyPassword) throws IOException {

        OutputStream out = tunnel.getOutputStream();
        String msg = "CONNECT " + host + ":" + port + " HTTP/1.0\r\n"
                + getTunnelConnectAuthorizationString(proxyAuthorization, proxyUser, proxyPassword)
                + "User-Agent: " + HttpURLConnection.userAgent + "\r\n\r\n";


        byte b[];
        try {
            b = msg.getBytes("ASCII7");
        } catch (UnsupportedEncodingException ignored) {
            /*
             * Fall back to the platform default encoding if ASCII7 isn't available.
             */
            b = msg.getBytes();
        }
        out.write(b);
        out.flush();

        /*
         * We need to store the reply so we can create a detailed
         * error message to the user.
         */
        byte reply[] = new byte[200];
        int replyLen = 0;
        int newlinesSeen = 0;
        boolean headerDone = false;                     /* Done on first newline */


        InputStream in = tunnel.getInputStream();
        boolean error = false;

        // Reading stops at the blank line that ends the headers: '\r' is skipped without resetting
        // the count, and any other byte resets it, so "\r\n\r\n" gives two newlines in a row.
        while (newlinesSeen < 2) {
            int i = in.read();
            if (i < 0) {
                throw new IOException("Unexpected EOF from proxy");
            }
            if (i == '\n') {
                headerDone = true;
                ++newlinesSeen;
            } else if (i != '\r') {
                newlinesSeen = 0;
                // Only the first line (the status line) is kept, truncated to 200 bytes; header
                // lines are read and discarded.
                if (!headerDone && replyLen < reply.length) {
                    reply[replyLen++] = (byte) i;
                }
            }
        }

        /*
         * Converting the byte array to a string is slightly wasteful
         * in the case where the connection was successful, but it's
         * insignificant compared to the network overhead.
         */
        String replyStr;
        try {
            replyStr = new String(reply, 0, replyLen, "ASCII7");
        } catch (UnsupportedEncodingException ignored) {
            replyStr = new String(reply, 0, replyLen);
        }

        /* Only the status text is checked, so any HTTP version in the reply is accepted.
         */
        if (replyStr.toLowerCase().indexOf("200 connection established") == -1) {
            throw new IOException("Unable to tunnel through "
                    + tunnelHost + ":" + tunnelPort
                    + ".  Proxy returns \"" + replyStr + "\"");
        }
    }

    /**
     * Returns an empty string unless both user and password are set. Otherwise it builds a header
     * line with the scheme (default "Basic") and Base64 of "user:password".
     */
    private String getTunnelConnectAuthorizationString(String proxyAuthorization, String proxyUser, String proxyPassword) {
        String proxyAuthorizationHeader = "";
        if ((proxyUser != null)
                && (proxyPassword != null)) {
            proxyAuthorizationHeader = "Proxy-Authorization: " + (proxyAuthorization == null ? "Basic" : proxyAuthorization) +
                    " " +
                    Base64Converter.encode(proxyUser + ":" + proxyPassword) + "\r\n";
        }

        return proxyAuthorizationHeader;
    }

    /**
     * Once set, it stays true, so only the first failing write throws and every later send returns
     * without writing.
     */
    private boolean writeError = false;

    @Override
    public void send(byte[] data, int arrayOffset, int numWrite) throws IOException {
        // After terminate or a write failure, data is dropped without an exception.
        if (terminateRequested || writeError)
            return;

        try {
            socketOutputStream.write(data, arrayOffset, numWrite);
        } catch (IOException e) {
            writeError = true;

            if (socket != null) {
                try {
                    socket.close();
                } catch (Exception ignored) {
                    //ignored
                }
            }

            throw e;
        }
    }

    /**
     * Write through the socket.
     * @param dataList data list to send
     */
    @Override
    public void send(List<byte[]> dataList) throws IOException {
        // Concatenates the list into one array so it goes out in a single write.
        byte[] writeBuffer = this.getWriteBuffer(dataList);
        send(writeBuffer, 0, writeBuffer.length);
    }

    @Override
    public void terminate() {
        // The flag is set before the close so that run, which then fails its read, does not report
        // onDisconnected.
        terminateRequested = true;
        cleanUp();
    }

    private void cleanUp() {
        try {
            if (socketInputStream != null)
                socketInputStream.close();
            if (socketOutputStream != null)
                socketOutputStream.close();
            if (socket != null)
                socket.close();
        } catch (IOException ignored) {
            //Ignored
        }
    }

    /**
     * 64 KiB by default. initiateConnection may replace it with a larger array to match
     * rxBufferSize, so run must start after that call.
     */
    private byte[] readBuffer = new byte[64 * 1024];

    /**
     * Must only run after initiateConnection has reported onConnected; on a failed open the input
     * stream is never set.
     */
    @Override
    public void run() {
        int numRead = 0;
        try {
            // The same buffer is reused for every read, so the callback must consume the first
            // numRead bytes before returning. A return of -1 (end of stream) ends the loop.
            while ((numRead = socketInputStream.read(readBuffer, 0, readBuffer.length)) >= 0) {
                if (!terminateRequested) {
                    // Bytes that arrive after terminate are read but not delivered.
                    callback.onDataRead(readBuffer, numRead);
                }
            }
        } catch (IOException e) {
            // Both the exception path and the end-of-stream path close everything and then notify
            // the callback only for a close that was not requested.
            cleanUp();
            if (!terminateRequested)
                callback.onDisconnected();
            return;
        }
        cleanUp();
        if (!terminateRequested)
            callback.onDisconnected();
    }

    @Override
    public Runnable getRunnable() {
        return this;
    }

    /**
     * A single-element list is returned as is without copying. Otherwise the parts are copied in
     * order, so arrays of 3 and 5 bytes give one 8-byte array.
     */
    private byte[] getWriteBuffer(List<byte[]> dataList) {
        int dataListSize = dataList.size();
        if (dataListSize == 1)
            return dataList.get(0);   // return the existing buffer

        int totalBufferSize = 0;
        for (int i = 0; i < dataListSize; ++i) {
            byte[] buffer = dataList.get(i);
            totalBufferSize += buffer.length;
        }

        byte[] ret = new byte[totalBufferSize];
        int copyOffset = 0;
        for (int i = 0; i < dataListSize; ++i) {
            byte[] buffer = dataList.get(i);
            System.arraycopy(buffer, 0, ret, copyOffset, buffer.length);
            copyOffset += buffer.length;
        }

        return ret;
    }


    /**
     * Set by the demo's onDisconnected callback so its writer thread stops looping.
     */
    private static volatile boolean disconnected = false;

    /**
     * Demo: connects to localhost:8090 with no options and a timeout of 0, which per
     * Socket.connect means no timeout. Writing starts from onConnected, and reading starts on a
     * separate thread.
     */
    public static void main(String[] args) {

        try {
            final BlockingSocketClient client = new BlockingSocketClient(false);

            // onConnected is called inside this call, so the writer thread starts before the
            // reader thread below.
            client.initiateConnection("localhost", 8090, new ICommunicationComponentCallback() {
                @Override
                public void onDataRead(byte[] readBuffer, int numRead, InetAddress address, int port) {

                }

                @Override
                public void onDataRead(byte[] readBuffer, int numRead) {

                }

                @Override
                public void onConnected() {
                    System.out.println("Nio client on connect");
                    Thread writerThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            int linesWritten = 0;
                            String lineToWrite = generateLineToWrite(1);
                            while (!disconnected) {

                                linesWritten++;

                                byte[] dataToWrite = lineToWrite.getBytes();

                                try {
                                    client.send(dataToWrite, 0, dataToWrite.length);

                                } catch (IOException e) {
                                    e.printStackTrace();
                                }

                                // Progress is printed every 100000 lines, and the thread sleeps 1
                                // ms every 200 lines to pace the writes.
                                if ((linesWritten % 100000) == 0) {
                                    System.out.println("Wrote " + linesWritten);


                                }

                                try {
                                    if (linesWritten % 200 == 0)
                                        Thread.sleep(1);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }

                            }

                        }
                    });
                    writerThread.start();

                }

                @Override
                public void onDisconnected() {
                    disconnected = true;
                    System.out.println("Nio client on disconnect");
                }
            }, new HashMap<String, String>(), 0);

            Thread ioThread = new Thread(client);
            ioThread.start();
        } catch (UnknownHostException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Repeats "test" plus the id until there are at least 30 characters, then adds a newline. For
     * i = 1, each piece has 5 characters, so six pieces give 30 characters, and the line is 31
     * characters long.
     */
    private static String generateLineToWrite(int i) {
        StringBuilder sb = new StringBuilder();

        String id = Integer.toString(i);
        while (sb.length() < 30) {
            sb.append("test");
            sb.append(id);
        }

        sb.append('\n');
        return sb.toString();
    }


    /**
     * set tcp no delay (sets whether the tcp Nagle algorithm is used)
     *
     * @param tcpNoDelay tcp no delay (1 = on)
     * @throws java.io.IOException when there is a failure when setting the tcp no delay flag in the underlying socket
     */
    @Override
    public void setTcpNoDelay(int tcpNoDelay) throws IOException {
        // Read into a local once so the null check and the call use the same socket; a value of 1
        // turns Nagle off, and any other value turns it on.
        Socket socketLocal = socket;
        if (socketLocal != null)
            socketLocal.setTcpNoDelay(tcpNoDelay == 1);
    }


    @Override
    public TunnelType getTunnelType() {
        // Always reports NONE, whether the connection is direct or goes through the proxy tunnel.
        return TunnelType.NONE;
    }

}
