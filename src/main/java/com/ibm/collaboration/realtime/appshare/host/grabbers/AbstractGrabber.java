package com.ibm.collaboration.realtime.appshare.host.grabbers;

import com.ibm.collaboration.realtime.appshare.host.RegionSelector;
import com.ibm.collaboration.realtime.appshare.host.Update;

import java.io.IOException;

/**
 * The base of the screen grabbers: each takes the regions to send from the RegionSelector that
 * its caller sets.
 */
public abstract class AbstractGrabber {
	private RegionSelector regionSelector = null;

	public RegionSelector getRegionSelector() {
		return regionSelector;
	}

	public void setRegionSelector(RegionSelector regionSelector) {
		this.regionSelector = regionSelector;
	}

	/**
	 * @return whether a keyboard event belongs to the shared area
	 */
	public abstract boolean isEventInSharedArea(boolean keyDirection, int keyCode, int modifiers);

	/**
	 * Plays a viewer's keyboard event on the host.
	 */
	public abstract void playKeyboardEvent(int keyCode, int keyDirection, int modifiers);

	/**
	 * @return the next update to send, or null when there is none
	 */
	public abstract Update getImageUpdate() throws IOException;
}
