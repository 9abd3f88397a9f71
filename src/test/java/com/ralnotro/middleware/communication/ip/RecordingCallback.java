/*
 * Acts as the callback for the socket client tests. It appends every read to one byte stream and
 * wakes awaitData, which waits under the same monitor until enough bytes are there. Connect and
 * disconnect are each a latch with a count of one, so a test can check at once with getCount or
 * wait with await.
 */
package com.ralnotro.middleware.communication.ip;

import com.ralnotro.middleware.communication.ICommunicationComponentCallback;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.util.concurrent.CountDownLatch;

/**
 * Records what a component reports: the bytes read, the last read buffer and the connect and
 * disconnect calls.
 */
class RecordingCallback implements ICommunicationComponentCallback {
	final ByteArrayOutputStream data = new ByteArrayOutputStream();
	final CountDownLatch connected = new CountDownLatch(1);
	final CountDownLatch disconnected = new CountDownLatch(1);
	/**
	 * Written by the client's thread and read by the test thread, so it is volatile.
	 */
	volatile byte[] lastBuffer;

	@Override
	public synchronized void onDataRead(byte[] readBuffer, int numRead) {
		// The array itself is kept, not a copy, so its length shows the size of the client's
		// receive buffer.
		lastBuffer = readBuffer;
		data.write(readBuffer, 0, numRead);
		// notifyAll wakes awaitData, which holds the same monitor through its waits.
		notifyAll();
	}

	@Override
	public void onDataRead(byte[] readBuffer, int numRead, InetAddress address, int port) {
		// Address and port are dropped: these tests only compare the bytes.
		onDataRead(readBuffer, numRead);
	}

	@Override
	public void onConnected() {
		connected.countDown();
	}

	@Override
	public void onDisconnected() {
		disconnected.countDown();
	}

	/**
	 * Waits up to 5 s for the given number of bytes and returns what has been read.
	 */
	synchronized byte[] awaitData(int length) throws InterruptedException {
		long end = System.currentTimeMillis() + 5000;
		while (data.size() < length && System.currentTimeMillis() < end) {
			// Math.max keeps the wait at 1 ms or more, since wait(0) would block until notified
			// with no time limit. The loop rechecks both the size and the deadline after each
			// wakeup.
			wait(Math.max(1, end - System.currentTimeMillis()));
		}
		// Returns whatever arrived, even if short, so the caller's assertion shows how much was
		// missing.
		return data.toByteArray();
	}
}
