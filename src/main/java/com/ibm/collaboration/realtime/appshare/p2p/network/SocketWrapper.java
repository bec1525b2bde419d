package com.ibm.collaboration.realtime.appshare.p2p.network;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The socket of a peer-to-peer viewer or a recorder.
 */
public interface SocketWrapper {
	public InputStream getInputStream() throws IOException;

	public OutputStream getOutputStream() throws IOException;

	public void close();
}
