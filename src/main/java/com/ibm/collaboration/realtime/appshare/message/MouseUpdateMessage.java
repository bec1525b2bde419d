package com.ibm.collaboration.realtime.appshare.message;

/**
 * The host's mouse position, and its cursor image when that changed.
 */
public class MouseUpdateMessage extends Message {
	MouseUpdateMessage() {
		super("mouseUpdate");
	}

	public MouseUpdateMessage(String userID, String meetingID, String sessionID, int x, int y, int id, byte[] bytes) {
		this();
		put("userID", userID);
		put("meetingID", meetingID);
		put("sessionID", sessionID);
		put("x", x);
		put("y", y);
		put("id", id);
		put("bytes", bytes);
		putSequence();
	}
}
