/*
 * Acts as a TCP test server on port 8090 that accepts connections forever. Each accepted socket
 * gets two threads: one reads and drops lines until the stream ends or fails, and the other writes
 * the same generated line over and over. The writer sleeps 1 ms every 200 lines and prints a count
 * every 100000 lines. When a write fails, the writer closes the shared socket, which also ends the
 * reader.
 */
package com.ralnotro.middleware.communication.ip;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.ServerSocket;
import java.net.Socket;

import javax.net.ServerSocketFactory;

public class IOServerTest {

	public static void main(String[] args) {
		try {
			int port = 8090;
			ServerSocket ss = ServerSocketFactory.getDefault().createServerSocket(port);
			
			while(true) {
				// The accepted socket is shared by the reader and writer threads below.
				Socket s = ss.accept();
			
					
				new Thread(new Runnable(){
					@Override
					public void run() {
						System.out.println("Test server reading from port 8090");
						try {
							BufferedReader reader = new BufferedReader(new InputStreamReader(s.getInputStream()));
							while(true) {
								String line = reader.readLine();
								if (line == null) {
									break;
								}
							}
						} catch (Exception e1) {
						}
						System.out.println("Test server disconnected reading from port 8090");
					}
				}).start();
					
				new Thread(new Runnable(){

					@Override
					public void run() {
						System.out.println("Test server writing to port 8090");
						
						try {
							BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(s.getOutputStream()));
							int i = 0;
							String lineToWrite = generateLineToWrite(1);
		
							while(true) {
								writer.write(lineToWrite);
								// This also matches at i = 0, so the writer pauses once before the
								// second line.
								if (i % 200 == 0) {
									Thread.sleep(1);
								}
								i++;
								if (i % 100000 == 0) {
									System.out.println("Wrote " + i);
								}
							}
						} catch (Exception e1) {
							System.out.println("Test server disconnected writing from port 8090");
						}
						// Writing fails only once the client has gone; the reader then ends too.
						try {
							s.close();
						} catch (Exception e2) {
						}
						
					}
					
				}).start();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Repeats "test" plus the number until there are at least 512 characters. For 1, each piece is
	 * 5 characters, so 103 pieces give 515 characters, plus '\n' for 516.
	 */
	private static String generateLineToWrite(int i) {
		StringBuilder sb = new StringBuilder();
		String id = Integer.toString(i);
		while (sb.length() < 512) {
			sb.append("test").append(id);
		}
		sb.append('\n');
		return sb.toString();
	}
}
