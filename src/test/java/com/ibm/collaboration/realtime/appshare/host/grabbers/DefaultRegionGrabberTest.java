/*
 * Checks DefaultRegionGrabber against a real screen area at 40,30 that is 301 × 201 pixels, split
 * into 2 rows and 3 columns. Each pass calls the grabber 7 times, once for each region plus one
 * closing call, and records the images' positions and decoded sizes. The first pass gives all six
 * regions and an end of transaction, and an unchanged pass gives nothing. A red window over one
 * region then makes only that region come back.
 */
package com.ibm.collaboration.realtime.appshare.host.grabbers;

import static org.junit.jupiter.api.Assertions.*;

import com.ibm.collaboration.realtime.appshare.host.ScreenRegionSelector;
import com.ibm.collaboration.realtime.appshare.host.Update;
import com.ibm.collaboration.realtime.appshare.host.UpdateContext;

import java.awt.Color;
import java.awt.Point;
import java.awt.Robot;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.JWindow;

import org.junit.jupiter.api.Test;

/** Needs a display: run under Xvfb. */
class DefaultRegionGrabberTest {
	private static final Point ORIGIN = new Point(40, 30);

	/** One pass over the 2 x 3 regions and its closing call. */
	private static List<String> pass(DefaultRegionGrabber grabber) throws Exception {
		List<String> updates = new ArrayList<String>();
		// Seven calls cover the six regions and the closing call; null results are skipped.
		for (int i = 0; i < 7; i++) {
			Update update = grabber.getImageUpdate();
			if (update != null && update.getType() == Update.TYPE_IMAGE) {
				BufferedImage image = ImageIO.read(new ByteArrayInputStream(update.getKeyframeBytes()));
				updates.add(update.getRow() + "," + update.getColumn() + " at " + update.getX() + "," + update.getY() + " " + image.getWidth() + "x"
						+ image.getHeight());
			} else if (update != null) {
				updates.add("type " + update.getType());
			}
		}
		return updates;
	}

	@Test
	void passesGiveChangedRegionsAndCloseWithTheEndOfTransaction() throws Exception {
		DefaultRegionGrabber grabber = new DefaultRegionGrabber();
		grabber.setRegionSelector(new ScreenRegionSelector(new UpdateContext("u", "m", "s", 301, 201, 2, 3), ORIGIN));
		assertTrue(grabber.isEventInSharedArea(true, 0, 0));
		// 301 pixels over 3 columns gives 100, 100 and 101, and 201 over 2 rows gives 100 and 101,
		// so the last column and row take the remainder.
		assertEquals(List.of("0,0 at 0,0 100x100", "0,1 at 100,0 100x100", "0,2 at 200,0 101x100", "1,0 at 0,100 100x101",
				"1,1 at 100,100 100x101", "1,2 at 200,100 101x101", "type 4"), pass(grabber));
		assertEquals(List.of(), pass(grabber), "an unchanged pass gives nothing");

		JWindow window = new JWindow();
		window.getContentPane().setBackground(Color.RED);
		// Relative to the origin the window spans 120 to 160 across and 110 to 150 down, inside
		// row 1 (from 100) and column 1 (100 to 200), so only region 1,1 changes.
		window.setBounds(ORIGIN.x + 120, ORIGIN.y + 110, 40, 40);
		window.setVisible(true);
		try {
			// Waits for the window to be painted before grabbing.
			new Robot().waitForIdle();
			Thread.sleep(500);
			assertEquals(List.of("1,1 at 100,100 100x101", "type 4"), pass(grabber));
		} finally {
			window.dispose();
		}
	}
}
