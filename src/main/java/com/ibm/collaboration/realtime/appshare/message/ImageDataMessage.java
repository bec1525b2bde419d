package com.ibm.collaboration.realtime.appshare.message;

/**
 * The new image of one region, sent inside a ServerImageUpdateMessage.
 */
public class ImageDataMessage extends Message {
	ImageDataMessage() {
		super("imageData");
	}

	/**
	 * @param oldImageID the ID of the image this one replaces, "" for none
	 */
	public ImageDataMessage(String userID, String meetingID, int x, int y, int row, int column, String newImageID, String oldImageID,
			long timeStamp, long sequenceNumber, byte[] bytes) {
		this();
		put("userID", userID);
		put("meetingID", meetingID);
		put("x", x);
		put("y", y);
		put("row", row);
		put("column", column);
		put("newImageID", newImageID);
		put("oldImageID", oldImageID);
		put("timeStamp", timeStamp);
		put("sequenceNumber", sequenceNumber);
		put("bytes", bytes);
	}
}
