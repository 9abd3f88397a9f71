/*
 * Runs one TCP client connection over a non-blocking channel, with a single selector loop doing
 * the connect, read and write work. Call initiateConnection first, because it opens the channel,
 * starts the connect and registers it. Then run must execute on its own thread, obtained through
 * getRunnable. Any thread may call send: it queues a buffer under the pendingWriteData lock,
 * raises needToWriteData and wakes the selector, and the loop adds write interest before its next
 * select. Received bytes and connection events go to the callback on the selector thread.
 * terminate stops the loop quietly, while EOF, errors or a failed connect end it with
 * onDisconnected.
 */
package com.ralnotro.middleware.communication.ip;

import com.ralnotro.middleware.communication.ICommunicationComponent;
import com.ralnotro.middleware.communication.ICommunicationComponentCallback;
import com.ralnotro.middleware.communication.TunnelType;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.nio.channels.spi.SelectorProvider;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

/**
 * Handles communication for a TCP client session using Java NIO.
 */
public class NioClient implements Runnable, ICommunicationComponent {

	/**
	 * The logger is named after the package, not the class.
	 */
	private final Logger log = Logger.getLogger(NioClient.class.getPackage().getName());

	private InetAddress hostAddress;
    private int port;
	/**
	 * Allocated once and cleared before every read, so each read hands at most 8192 bytes to the
	 * callback.
	 */
	private ByteBuffer readBuffer;

    /**
     * Shared by sending threads and the selector thread; every access synchronizes on this list
     * itself.
     */
    private LinkedList<ByteBuffer> pendingWriteData;
    /**
     * Set by send and cleared by write only once the queue is empty; the loop checks it before
     * each select to add write interest.
     */
    private volatile boolean needToWriteData;

    private Selector selector;
    private SocketChannel socketChannel;

    private ICommunicationComponentCallback callback;
    private Map<String, String> parameterMap;

    /**
     * Either flag stops the loop; terminateRequested alone marks a stop the caller asked for,
     * which suppresses onDisconnected.
     */
    private volatile boolean terminated;
    private volatile boolean terminateRequested;

    /**
     * The selector is opened here, so creating the object can already throw IOException.
     */
    public NioClient() throws IOException {
    	readBuffer = ByteBuffer.allocate(8192);
    	pendingWriteData = new LinkedList<ByteBuffer>();
    	needToWriteData = false;
    	terminated = false;
    	terminateRequested = false;

    	// Instantiate selector
        selector = SelectorProvider.provider().openSelector();
    }

	@Override
	public void initiateConnection(String location, int port,
			ICommunicationComponentCallback callback,
			Map<String, String> parameterMap, int timeout) throws IOException
	{
    	this.parameterMap = parameterMap;
		hostAddress = InetAddress.getByName(location);
		this.port = port;

        // Create a non-blocking socket channel
        socketChannel = SocketChannel.open();
        socketChannel.configureBlocking(false);

        this.callback = callback;

        // Kick off connection establishment
        socketChannel.connect(new InetSocketAddress(hostAddress, this.port));

        // Only connect-completion is of interest at first; finishConnection later switches the key
        // to read interest.
        socketChannel.register(selector, SelectionKey.OP_CONNECT);
	}

    @Override
    public void run() {
        while (!terminated) {
        	try {
	            // Process any pending changes
	            if (needToWriteData) {
	                SelectionKey key = socketChannel.keyFor(selector);
	                if (key != null)
	                	key.interestOps(SelectionKey.OP_READ | SelectionKey.OP_WRITE);
	            }

	            // Wait for an event on one of the registered channels
	            selector.select();

	            // Iterate over the set of keys for which events are available
	            Iterator<SelectionKey> selectedKeys = selector.selectedKeys().iterator();
	            while (selectedKeys.hasNext()) {
	                SelectionKey key = selectedKeys.next();
	                // The key must be removed by hand, otherwise the next select would return it
	                // again.
	                selectedKeys.remove();

	                if (!key.isValid()) {
	                    continue;
	                }

	                // Only one event is handled per key per pass, in this order, so a key that is
	                // both readable and writable is read now and written on a later pass.
	                if (key.isConnectable()) {
	                    finishConnection(key);
	                } else if (key.isReadable()) {
	                    read(key);
	                } else if (key.isWritable()) {
	                    write(key);
	                }
	            }
        	}
        	catch (Exception e) {
        		// Any failure ends the loop, which then falls through to the cleanup below.
        		terminated = true;
        	}
        }

        // close channel
        try {
        	socketChannel.close();
        	selector.close();
        }
        catch (Exception e) {
		}

        // Fires for EOF, read errors and failed connects alike, so a failed connect reports
        // onDisconnected without any onConnected before it.
        if (! terminateRequested) {
        	callback.onDisconnected();
        }
        // Clearing the callback stops the client from calling into the listener once the loop has
        // ended.
        callback = null;
    }

    /**
     * A false return from finishConnect, or any exception while finishing, cancels the key and
     * ends the loop. Merely having a "noDelay" key in the parameter map, whatever its value, turns
     * on TCP_NODELAY. onConnected then runs on the selector thread.
     */
    private void finishConnection(SelectionKey key) throws IOException {
        SocketChannel socketChannel = (SocketChannel) key.channel();

        try {
		    // Finish the connection. If the connection operation failed
		    // this will raise an IOException.
		    if (socketChannel.finishConnect() == false) {
		    	key.cancel();
				terminated = true;
		        return;
		    }

		    if (parameterMap != null && parameterMap.containsKey("noDelay")) {
		    	socketChannel.socket().setTcpNoDelay(true);
		    }
        }
        catch (Exception ex) {
        	log.severe("Failed to open socket with exception: " + ex.getMessage());
        	key.cancel();
			terminated = true;
	        return;
        }

        // Register an interest in reading on this channel
        key.interestOps(SelectionKey.OP_READ);

        callback.onConnected();
    }

    private void read(SelectionKey key) throws IOException {
    	if (terminated)
    		return;

        SocketChannel socketChannel = (SocketChannel) key.channel();

        // Clear out our read buffer so it's ready for new data
        readBuffer.clear();

        int numRead;
        try {
            // A read failure is handled here, closing the channel and ending the loop instead of
            // propagating.
            numRead = socketChannel.read(readBuffer);
        } catch (IOException e) {
            key.cancel();
            socketChannel.close();
            terminated = true;
            return;
        }

        // -1 means the peer closed its side of the connection.
        if (numRead == -1) {
            key.channel().close();
            key.cancel();
            terminated = true;
            return;
        }

        // The bytes are copied out so the callback owns an array the next read cannot overwrite;
        // for example 100 bytes read gives a 100-byte array. A heap buffer from allocate has an
        // arrayOffset of 0.
        byte[] immutableByteArray = new byte[numRead];
        System.arraycopy(readBuffer.array(), readBuffer.arrayOffset(), immutableByteArray, 0, numRead);

        if (! terminated) {
        	callback.onDataRead(immutableByteArray, numRead);
        }
    }

    private void write(SelectionKey key) throws IOException {
    	if (terminated)
    		return;

        SocketChannel socketChannel = (SocketChannel) key.channel();

        synchronized(pendingWriteData) {

        	// Write until there's no more data ...
            while (!pendingWriteData.isEmpty()) {
                // The head buffer stays queued until fully written; a partial write breaks out and
                // keeps write interest so the rest goes out on a later pass.
                ByteBuffer buf = pendingWriteData.getFirst();
                socketChannel.write(buf);
                if (buf.remaining() > 0) {
                    break;
                }
                pendingWriteData.removeFirst();
            }

            // Dropping write interest and clearing the flag under the same lock means a concurrent
            // send's flag is never lost.
            if (pendingWriteData.isEmpty()) {
                // We wrote away all data, so we're no longer interested in writing on this socket.
                key.interestOps(SelectionKey.OP_READ);
                needToWriteData = false;
            }
        }
    }

    /**
     * A single-element list is returned as is, without copying; otherwise the arrays are
     * concatenated, so [3 bytes, 5 bytes] yields one 8-byte array.
     */
    private byte[] getWriteBuffer(List<byte[]> dataList) {
	    if (dataList.size() == 1)
	    	return dataList.get(0);

	    int totalBufferSize = 0;
	    for (byte[] buffer : dataList)
	    {
	    	totalBufferSize += buffer.length;
	    }

	    byte[] ret = new byte[totalBufferSize];

	    int copyOffset = 0;
	    for (byte[] buffer : dataList)
	    {
	    	System.arraycopy(buffer, 0, ret, copyOffset, buffer.length);
	    	copyOffset += buffer.length;
	    }

		return ret;
    }

	@Override
	public void send(List<byte[]> dataList) throws IOException {
		byte[] writeBuffer = getWriteBuffer(dataList);
		send(writeBuffer, 0, writeBuffer.length);
	}

	@Override
	public void send(byte[] data, int arrayOffset, int numWrite) throws IOException {
        // ByteBuffer.wrap shares the caller's array, so the caller must not change it until the
        // queued bytes have been written.
        synchronized (pendingWriteData) {
        	pendingWriteData.add(ByteBuffer.wrap(data, arrayOffset, numWrite));
        	needToWriteData = true;
        }

        // Finally, wake up our selecting thread so it can make the required changes
        selector.wakeup();
	}

	@Override
	public Runnable getRunnable() {
		return this;
	}

    /**
     * Setting both flags before the wakeup makes the loop exit after select returns, close the
     * channel and skip onDisconnected.
     */
    @Override
    public void terminate() {
    	terminateRequested = true;
    	terminated = true;

    	// Finally, wake up our selecting thread so it can make the required changes
        selector.wakeup();
    }

    @Override
    public void setTcpNoDelay(int noDelayValue) throws IOException {
    	// does nothing for NIO based connection
    }

    @Override
	public TunnelType getTunnelType() {
		return TunnelType.NONE;
	}

    /**
     * A demo that connects to localhost:8090 and prints what it receives. On connect it starts a
     * thread that sends a generated line every 5 seconds until onDisconnected sets the static
     * flag.
     */
    public static void main(String[] args) {
        try {
            final NioClient nioClient = new NioClient();
            nioClient.initiateConnection("localhost", 8090, new ICommunicationComponentCallback() {
				public void onDataRead(byte[] data, int bytesTransferred) {
					String s = new String(data, 0, bytesTransferred);
					System.out.print(s);
				}

				public void onDataRead(byte[] data, int bytesTransferred, InetAddress address, int port) {
					// should not get here
				}

				public void onConnected() {
					System.out.println("Nio client on connect");

					Thread writerThread = new Thread(new Runnable() {
						public void run() {
							int linesWritten = 0;
							while (disconnected == false) {
								String lineToWrite = generateLineToWrite(linesWritten++);

								byte[] dataToWrite = lineToWrite.getBytes();
								try {
									nioClient.send(dataToWrite, 0, dataToWrite.length);
								} catch (IOException e) {
									e.printStackTrace();
								}

								System.out.print("Nio client wrote data: " + lineToWrite);
								try {
									Thread.sleep(5000);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}
						}
					});

					writerThread.start();
				}

				public void onDisconnected() {
					disconnected = true;
					System.out.println("Nio client on disconnect");
				}
            }, new HashMap<String, String>(), 0);

            Thread ioThread = new Thread(nioClient);
            ioThread.start();

        } catch (UnknownHostException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Repeats "test" plus the index until the text reaches at least 512 characters, then adds a
     * newline. For i=7 each chunk is 5 characters, so 103 chunks give 515 characters and the line
     * is 516.
     */
    private static String generateLineToWrite(int i) {
    	StringBuilder sb = new StringBuilder();
    	String id = Integer.toString(i);

    	while (sb.length() < 512) {
        	sb.append("test");
        	sb.append(id);
    	}

    	sb.append('\n');
		return sb.toString();
	}

    /**
     * Written by onDisconnected on the selector thread and read by the writer thread, hence
     * volatile.
     */
    private static volatile boolean disconnected = false;
}
