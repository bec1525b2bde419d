package com.ibm.collaboration.realtime.appshare.message;

import java.util.ArrayList;
import java.util.List;

/**
 * Tells the viewers the share's layout and the current image of each region.
 */
public class HostInformationMessage extends Message {
	HostInformationMessage() {
		super("hostInformation");
	}

	/**
	 * @param imageIDs the current image ID of each region, copied as they are now
	 */
	public HostInformationMessage(String userID, String meetingID, String sessionID, int shareWidth, int shareHeight, int rowCount,
			int columnCount, List<String> imageIDs) {
		this();
		put("userID", userID);
		put("meetingID", meetingID);
		put("sessionID", sessionID);
		put("shareWidth", shareWidth);
		put("shareHeight", shareHeight);
		put("rowCount", rowCount);
		put("columnCount", columnCount);
		put("imageIDs", new ArrayList<String>(imageIDs));
	}
}
