/*
 * Holds a share's identity, its size in pixels and its grid of regions, fixed once built; the
 * header update carries it to the viewers, and ScreenRegionSelector cuts the share by it.
 */
package com.ibm.collaboration.realtime.appshare.host;

/**
 * The layout of a share: who shares, its size, and the rows and columns of regions it is cut into.
 */
public class UpdateContext {
	private final String userID;
	private final String meetingID;
	private final String sessionID;
	private final int shareWidth;
	private final int shareHeight;
	/**
	 * Both counts must be above zero, since ScreenRegionSelector divides by them. With a width of
	 * 320 and 3 columns, each region is 106 wide and the last takes 320 - 212 = 108.
	 */
	private final int rowCount;
	private final int columnCount;

	public UpdateContext(String userID, String meetingID, String sessionID, int shareWidth, int shareHeight, int rowCount, int columnCount) {
		this.userID = userID;
		this.meetingID = meetingID;
		this.sessionID = sessionID;
		this.shareWidth = shareWidth;
		this.shareHeight = shareHeight;
		this.rowCount = rowCount;
		this.columnCount = columnCount;
	}

	public String getUserID() {
		return userID;
	}

	public String getMeetingID() {
		return meetingID;
	}

	public String getSessionID() {
		return sessionID;
	}

	public int getShareWidth() {
		return shareWidth;
	}

	public int getShareHeight() {
		return shareHeight;
	}

	public int getRowCount() {
		return rowCount;
	}

	public int getColumnCount() {
		return columnCount;
	}
}
