package com.ibm.collaboration.realtime.appshare.host;

import java.awt.AWTException;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.image.BufferedImage;
import java.util.Arrays;

/**
 * Grabs the shared area of the screen with java.awt.Robot, cut into the UpdateContext's rows and
 * columns; the regions at the right and bottom edges take what is left. A region is returned
 * when its pixels differ from its last grab.
 */
public class ScreenRegionSelector implements RegionSelector {
	private final Robot robot = new Robot();
	private final UpdateContext context;
	private final Point origin;
	/** The pixels of each region's last grab, null before the first. */
	private final int[][] lastPixels;
	private int nextIndex = 0;
	private boolean updateFound = false;
	private long sequenceNumber = 0;

	/**
	 * @param context the share's size and layout
	 * @param origin the top left corner of the shared area on the screen
	 */
	public ScreenRegionSelector(UpdateContext context, Point origin) throws AWTException {
		this.context = context;
		this.origin = origin;
		this.lastPixels = new int[context.getRowCount() * context.getColumnCount()][];
	}

	public Region getNextRegion() {
		if (isEndOfPass()) {
			return null;
		}
		int index = nextIndex++;
		int row = index / context.getColumnCount();
		int column = index % context.getColumnCount();
		int regionWidth = context.getShareWidth() / context.getColumnCount();
		int regionHeight = context.getShareHeight() / context.getRowCount();
		int x = column * regionWidth;
		int y = row * regionHeight;
		if (column == context.getColumnCount() - 1) {
			regionWidth = context.getShareWidth() - x;
		}
		if (row == context.getRowCount() - 1) {
			regionHeight = context.getShareHeight() - y;
		}
		BufferedImage image = robot.createScreenCapture(new Rectangle(origin.x + x, origin.y + y, regionWidth, regionHeight));
		int[] pixels = image.getRGB(0, 0, regionWidth, regionHeight, null, 0, regionWidth);
		if (Arrays.equals(pixels, lastPixels[index])) {
			return null;
		}
		lastPixels[index] = pixels;
		updateFound = true;
		return new Region(row, column, x, y, image, ++sequenceNumber);
	}

	public boolean supportsTransactions() {
		return true;
	}

	public boolean isEndOfPass() {
		return nextIndex >= lastPixels.length;
	}

	public boolean isUpdateFoundThisPass() {
		return updateFound;
	}

	public void startNewPass() {
		nextIndex = 0;
		updateFound = false;
	}
}
