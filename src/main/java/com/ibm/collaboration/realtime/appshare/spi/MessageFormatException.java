package com.ibm.collaboration.realtime.appshare.spi;

/**
 * Thrown when received data is not a well formed message.
 */
public class MessageFormatException extends Exception {
	private static final long serialVersionUID = 1L;

	public MessageFormatException(String message) {
		super(message);
	}

	public MessageFormatException(String message, Throwable cause) {
		super(message, cause);
	}
}
