/*
 * Wraps one multicast-capable UDP socket for sending and receiving datagrams. connect builds and
 * tunes the socket and records the target group and port. joinGroup may then be called, and run,
 * on its own thread, loops on receive and passes each datagram to the callback. terminate closes
 * the socket, which makes the blocked receive fail and ends run without an onDisconnected call.
 */
package com.ralnotro.middleware.communication.udp;

import com.ralnotro.middleware.communication.ICommunicationComponentCallback;
import com.ralnotro.middleware.communication.IUdpComponent;

import java.io.IOException;
import java.net.BindException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.util.Map;

/**
 * Handles communication for a UDP client or peer session.
 */
public class UdpComponent implements IUdpComponent, Runnable {

    private MulticastSocket socket;
    
    private InetAddress inetGroup;
    private int groupPort;

    private boolean joinedGroup = false;
    
    private ICommunicationComponentCallback callback;
    
    private byte[] readBuffer;
    
    private boolean terminateRequested;

	@Override
	public Runnable getRunnable() {
		return this;
	}
	
	public void connect(String bindAddress, int port, int rxBufferSize, int txBufferSize, int ttl, String group, int groupPort, ICommunicationComponentCallback callback, Map<String, String> parameterMap, boolean receiver)
		throws IOException {

		this.callback = callback;

		// If we have a receiver (subscriber) socket, bind to the multicast port
		if (receiver) {
			try {
				socket = new MulticastSocket(new InetSocketAddress(InetAddress.getByName(group), port));
				if (!bindAddress.equals("0.0.0.0")) {
					socket.setInterface(InetAddress.getByName(bindAddress));
				}
			}
			catch (BindException e) {		
				if (!bindAddress.equals("0.0.0.0")) {
					socket = new MulticastSocket(port);
					socket.setInterface(InetAddress.getByName(bindAddress));
				}
				else {
					InetSocketAddress bindInetAddress = new InetSocketAddress(InetAddress.getByName(bindAddress), port);
					socket = new MulticastSocket(bindInetAddress);
				}
			}
		} 
		else {
			if (!bindAddress.equals("0.0.0.0")) {
				socket = new MulticastSocket(port);
				socket.setInterface(InetAddress.getByName(bindAddress));
			}
			else {
				InetSocketAddress bindInetAddress = new InetSocketAddress(InetAddress.getByName(bindAddress), port);
				socket = new MulticastSocket(bindInetAddress);
			}
		}
		
		// A value of 0 leaves the system default for the buffer size.
		if (txBufferSize != 0) {
			socket.setSendBufferSize(txBufferSize);
		}
		
		if (rxBufferSize != 0) {
			socket.setReceiveBufferSize(rxBufferSize);
		}
		
		// A value of -1 leaves the default time-to-live.
		if (ttl != -1) {
			socket.setTimeToLive(ttl);
		}

		this.groupPort = groupPort;
		inetGroup = InetAddress.getByName(group);
		// The read buffer is 262144 bytes when rxBufferSize is 0, otherwise rxBufferSize bytes.
		readBuffer = new byte[rxBufferSize == 0 ? 262144 : rxBufferSize];
	}


	public void joinGroup() throws IOException {
		socket.joinGroup(inetGroup);
		joinedGroup = true;
	}

	public void sendUdp(byte[] data, int arrayOffset, int numWrite) throws IOException {	
		DatagramPacket p = new DatagramPacket(data, arrayOffset, numWrite, inetGroup, groupPort);
		socket.send(p);
	}
	
	public void sendUdp(byte[] data, int arrayOffset, int numWrite, InetAddress ipAddress, int ipPort) throws IOException {
		DatagramPacket p = new DatagramPacket(data, arrayOffset, numWrite, ipAddress, ipPort);
		socket.send(p);
	}
	
	/**
	 * The socket field is copied to a local first so the null check and the calls use the same
	 * reference. A failure while leaving the group is ignored so that the close still happens.
	 */
	public void terminate() {		
	    // if we need to terminate connection
	    terminateRequested = true;
	    
	    MulticastSocket thisSocket = socket;
	    if (thisSocket != null) {
	        // close the socket
	    	if (joinedGroup) {
	    		try	{
	    			thisSocket.leaveGroup(inetGroup);
	    		}
	    		catch (IOException ioe) {
	    			// Ignore
	    		}
	    	}
	    	
	        thisSocket.close();
	    }
	}

	@Override
	public void run() {
		try	{
			DatagramPacket p = new DatagramPacket(readBuffer, readBuffer.length);

			while (true) {
				socket.receive(p);
				// The same readBuffer is passed on every call and reused for the next receive, so
				// the callback must finish with the data or copy it before returning.
				callback.onDataRead(readBuffer, p.getLength(), p.getAddress(), p.getPort());
			}
		}
		catch (Exception ex) {
			// Callback only if we didn't terminate on purpose
			if (! terminateRequested) {
		        callback.onDisconnected();
			}
		}
	}
}
