package com.ibm.collaboration.realtime.appshare.host;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * A region of the share as it was grabbed.
 */
public class Region {
	private final int row;
	private final int column;
	private final int x;
	private final int y;
	private final BufferedImage image;
	private final long sequenceNumber;

	/**
	 * @param x the region's left edge within the share
	 * @param y the region's top edge within the share
	 */
	public Region(int row, int column, int x, int y, BufferedImage image, long sequenceNumber) {
		this.row = row;
		this.column = column;
		this.x = x;
		this.y = y;
		this.image = image;
		this.sequenceNumber = sequenceNumber;
	}

	/**
	 * @return the region's image update, with the image as PNG bytes
	 */
	public Update getUpdate() throws IOException {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		return new Update(row, column, x, y, png.toByteArray(), sequenceNumber);
	}
}
