/*
 * Collects one transaction's image messages under images; putSequence gives each message a path of
 * its own.
 */
package com.ibm.collaboration.realtime.appshare.message;

import java.util.ArrayList;
import java.util.List;

/**
 * The region images of one transaction.
 */
public class ServerImageUpdateMessage extends Message {
	ServerImageUpdateMessage() {
		super("serverImageUpdate");
	}

	public ServerImageUpdateMessage(String userID, String meetingID, String sessionID) {
		this();
		put("userID", userID);
		put("meetingID", meetingID);
		put("sessionID", sessionID);
		// Only this constructor sets the list; a message built by the package constructor gets it
		// from the codec.
		put("images", new ArrayList<ImageDataMessage>());
		putSequence();
	}

	public void add(ImageDataMessage image) {
		getImages().add(image);
	}

	/**
	 * @return the bytes of the images this message carries
	 */
	public int getMessageSize() {
		// Counts image bytes only, not the XML around them; an image without bytes adds 0.
		int size = 0;
		for (Message image : getImages()) {
			byte[] bytes = (byte[]) image.get("bytes");
			size += (bytes == null) ? 0 : bytes.length;
		}
		return size;
	}

	@SuppressWarnings("unchecked")
	private List<Message> getImages() {
		return (List<Message>) get("images");
	}
}
