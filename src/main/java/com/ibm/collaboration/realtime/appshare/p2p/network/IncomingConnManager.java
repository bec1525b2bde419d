package com.ibm.collaboration.realtime.appshare.p2p.network;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Listens for peer-to-peer viewers. A viewer first sends the key, as a UTF string in the form of
 * DataOutputStream.writeUTF; its socket is handed to the listener when the key matches and fewer
 * than the maximum of handed-on sockets are still open. Any other socket is closed.
 */
public class IncomingConnManager implements Runnable {
	/** How long a new socket has to send the key, in milliseconds. */
	private static final int KEY_TIMEOUT = 5000;
	private static final Logger logger = Logger.getLogger(IncomingConnManager.class.getName());

	private final IncomingSocketListener listener;
	private final List<Socket> handedOn = new ArrayList<Socket>();
	private ServerSocket serverSocket = null;
	private String key;
	private int maxConnections;

	public IncomingConnManager(IncomingSocketListener listener) {
		this.listener = listener;
	}

	/**
	 * Starts listening on the port; a failure to listen is logged.
	 */
	public synchronized void start(int port, String key, int maxConnections) {
		this.key = key;
		this.maxConnections = maxConnections;
		try {
			serverSocket = new ServerSocket(port);
		} catch (IOException e) {
			logger.log(Level.WARNING, "start: cannot listen on port " + port, e);
			return;
		}
		Thread thread = new Thread(this, "IncomingConnManager");
		thread.setDaemon(true);
		thread.start();
	}

	public synchronized void stop() {
		if (serverSocket != null) {
			try {
				serverSocket.close();
			} catch (IOException e) {
				logger.log(Level.FINE, "stop: closing the listener failed", e);
			}
		}
	}

	public void run() {
		ServerSocket server;
		synchronized (this) {
			server = serverSocket;
		}
		while (!server.isClosed()) {
			try {
				admit(server.accept());
			} catch (IOException e) {
				logger.log(Level.FINE, "run: accept ended", e);
			}
		}
	}

	private void admit(Socket socket) {
		try {
			socket.setSoTimeout(KEY_TIMEOUT);
			String sentKey = new DataInputStream(socket.getInputStream()).readUTF();
			socket.setSoTimeout(0);
			boolean admitted;
			synchronized (this) {
				handedOn.removeIf(Socket::isClosed);
				admitted = sentKey.equals(key) && handedOn.size() < maxConnections;
				if (admitted) {
					handedOn.add(socket);
				}
			}
			if (admitted) {
				listener.newConnectionMade(socket);
				return;
			}
			logger.fine("admit: refused a connection from " + socket.getInetAddress().getHostAddress());
		} catch (IOException e) {
			logger.log(Level.FINE, "admit: no key received", e);
		}
		try {
			socket.close();
		} catch (IOException e) {
			// closed either way
		}
	}
}
