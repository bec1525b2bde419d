package com.ibm.collaboration.realtime.appshare.connection;

/**
 * Told when a connection is lost.
 */
public interface ConnectionListener {
	public void disconnect(int reason);
}
