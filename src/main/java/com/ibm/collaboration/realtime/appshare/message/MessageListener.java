package com.ibm.collaboration.realtime.appshare.message;

/**
 * Receives the messages of a connection.
 */
public interface MessageListener {
	public void messageReceived(Message message, String fromAddress);
}
