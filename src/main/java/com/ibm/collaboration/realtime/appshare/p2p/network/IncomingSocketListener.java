package com.ibm.collaboration.realtime.appshare.p2p.network;

import java.net.Socket;

/**
 * Takes the sockets of peer-to-peer viewers that IncomingConnManager lets in.
 */
public interface IncomingSocketListener {
	public void newConnectionMade(Socket s);
}
