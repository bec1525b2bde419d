package com.ibm.collaboration.realtime.appshare.spi;

/**
 * Receives what a Transport delivers.
 */
public interface TransportListener {
	/**
	 * @param data the bytes received
	 * @param sourceAPISessionID the address of the sender
	 */
	public void deliverData(byte[] data, String sourceAPISessionID) throws MessageFormatException;

	public void disconnected(int reason);
}
