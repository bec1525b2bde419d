package com.ibm.collaboration.realtime.appshare.message;

/**
 * Ends a share. Its path is the session's own, so deleting it removes all of the share's
 * messages.
 */
public class StopHostingMessage extends Message {
	StopHostingMessage() {
		super("stopHosting");
	}

	public StopHostingMessage(String userID, String meetingID, String sessionID) {
		this();
		put("userID", userID);
		put("meetingID", meetingID);
		put("sessionID", sessionID);
	}

	public String getUrlPath() {
		return (String) get("sessionID");
	}
}
