/*
 * Passes the socket's own streams through the SocketWrapper interface and closes the socket
 * without throwing.
 */
package com.ibm.collaboration.realtime.appshare.p2p.network;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * A SocketWrapper over a network socket.
 */
public class NetworkSocketWrapperImpl implements SocketWrapper {
	private final Socket socket;

	public NetworkSocketWrapperImpl(Socket socket) {
		this.socket = socket;
	}

	public InputStream getInputStream() throws IOException {
		return socket.getInputStream();
	}

	public OutputStream getOutputStream() throws IOException {
		return socket.getOutputStream();
	}

	/**
	 * Never throws, so RegionHostConnection's threads can call stop from their exit paths.
	 */
	public void close() {
		try {
			socket.close();
		} catch (IOException e) {
			// the socket is closed either way
		}
	}
}
